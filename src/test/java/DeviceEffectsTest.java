/*
 * Counts lines in the platform log to check sound creation and gain, the menu sound and lights,
 * and that a road death vibrates and plays the lost-life sound once, while a second death after
 * switching both off from the pause menu adds neither.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceEffectsTest {
    static int count(String line) {
        // Limit -1 keeps trailing empty pieces, so pieces minus one counts every hit: "xAyA" split
        // on "A" gives three pieces, two hits.
        return GameDriver.printed().split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    @Test
    public void soundsVibrationAndLightGoThroughThePlatformClass() {
        GameDriver.start();
        // the data's three sounds are created at load: two tones and a wav
        assertEquals(1, count("Sound(8 bytes, 1) #0"));
        assertEquals(1, count("Sound(8 bytes, 5) #1"));
        assertEquals(1, count("Sound(8 bytes, 1) #2"));
        assertEquals(3, count(".setGain(128)"));
        GameDriver.waitFor("the menu sound", () -> count("Sound#0.play(1)") == 1, 3000);
        assertTrue(count("DeviceControl.setLights(0, 100)") >= 1);
        GameDriver.newGame();
        GameDriver.dieOnRoad();
        GameDriver.waitFor("the vibration", () -> count("DeviceControl.startVibra(100, 250)") == 1, 3000);
        GameDriver.waitFor("the lost-life sound", () -> count("Sound#1.play(1)") == 1, 3000);
        // with vibration and sound off, the next lost life is silent
        GameDriver.waitFor("play", () -> !GameDriver.has(1), 6000);
        GameDriver.pause();
        // 13, 15 and 22 are the string ids of VIBRATION ON, SOUND ON and PLAY in GameData's table.
        GameDriver.pick(13);
        GameDriver.pick(15);
        GameDriver.pick(22);
        GameDriver.waitFor("play", () -> !GameDriver.has(512), 6000);
        GameDriver.dieOnRoad();
        GameDriver.sleep(500);
        assertEquals(1, count("DeviceControl.startVibra(100, 250)"));
        assertEquals(1, count("Sound#1.play(1)"));
    }
}
