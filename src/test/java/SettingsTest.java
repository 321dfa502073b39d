import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SettingsTest {
    @Test
    public void togglesAreSavedAndComeBackOnTheNextStart() throws Exception {
        GameDriver.start();
        assertTrue((Boolean) GameDriver.get("sfxEnabled"));
        GameDriver.pick(15);
        assertEquals(16, GameDriver.menuLabel());
        assertFalse((Boolean) GameDriver.get("sfxEnabled"));
        GameDriver.press(Canvas.LEFT, 5);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Frogger), 5000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameDriver.waitFor("game", () -> MIDletBridge.getCurrentMIDlet() instanceof Frogger && MIDletBridge.getCurrentMIDlet() != GameDriver.game, 5000);
        GameDriver.game = (Frogger) MIDletBridge.getCurrentMIDlet();
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu, 20000);
        assertFalse((Boolean) GameDriver.get("sfxEnabled"));
    }
}
