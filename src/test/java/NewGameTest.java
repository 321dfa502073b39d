/*
 * Starts a game from the main menu and times the level message. The message must appear with bit
 * 512 set, read GET READY and LEVEL 01, and clear after about three seconds. It then checks the
 * starting state: three lives, a nearly full timer, the time bar height, the frog on the start row
 * and centred across, and the HUD pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void theLevelMessageShowsThreeSecondsThenPlayStartsFull() {
        GameDriver.start();
        GameDriver.pick(22);
        GameDriver.waitFor("the level message", () -> GameDriver.on("gameScreens") && GameDriver.has(512), 3000);
        long shown = System.currentTimeMillis();
        ItemList text = (ItemList) GameDriver.get("inTextView");
        assertEquals("^GET READY", ((Object[]) GameDriver.get(text, "items"))[0]);
        // The third item is held as a char array, not a String, so it is rebuilt before the
        // comparison.
        assertEquals("^LEVEL 01", new String((char[]) ((Object[]) GameDriver.get(text, "items"))[2]));
        GameDriver.waitFor("play", () -> !GameDriver.has(512) && !GameDriver.has(1), 6000);
        long shownFor = System.currentTimeMillis() - shown;
        assertTrue("message shown " + shownFor + " ms", shownFor > 2500 && shownFor < 4500);
        assertEquals(3, GameDriver.integer("lives"));
        TileMap level = (TileMap) GameDriver.get("currentLevel");
        // timeLimit times 1000 is compared with timeLeft, with 1500 of slack for the play that has
        // already run since the message cleared.
        assertTrue(GameDriver.integer("timeLeft") > level.timeLimit * 1000 - 1500);
        assertEquals((short) 150, GameDriver.get("timeBarHeight"));
        assertEquals(GameDriver.integer("playerStartY"), GameDriver.player().dy);
        // The centred start is half of gameWidth less 4096. Shift binds looser than minus, so the
        // subtraction happens first.
        assertEquals(GameDriver.integer("gameWidth") - 4096 >> 1, GameDriver.player().dx);
        // on screen: two spare lives in the HUD and a full time bar
        GameDriver.waitFor("the HUD", () -> GameDriver.pixel(165, 11) == 0x40E040, 2000);
        assertEquals(0x303030, GameDriver.pixel(165, 20));
        assertEquals(0xF0D000, GameDriver.pixel(166, 75));
    }
}
