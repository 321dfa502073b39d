/*
 * Toggles the scoring, vibration and sound rows on the main menu and reads the saved prefs record
 * straight from the RecordStore. It checks that the pause menu leaves scoring unchanged. It then
 * exits the MIDlet and restarts it in the emulator, and expects the same settings and the stored
 * high score to be loaded again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SettingsTest {
    static byte[] savedRecord() {
        byte[][] record = new byte[1][];
        // waitFor only supplies the timeout here. The lambda returns true at once, or fails the
        // test if the store or record 1 cannot be read.
        GameDriver.waitFor("the record", () -> {
            try {
                RecordStore store = RecordStore.openRecordStore("prefs", false);
                record[0] = store.getRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return true;
        }, 1000);
        return record[0];
    }

    @Test
    public void theRowsToggleAreSavedAndComeBackOnTheNextStart() {
        GameDriver.start();
        GameDriver.pick(18);
        assertEquals(17, GameDriver.menuLabel());
        // assertEquals on two arrays compares references, so scoreTable must be the very array
        // that getShortArray(54) returns.
        assertEquals(GameDriver.game.getShortArray(54), GameDriver.get("scoreTable"));
        GameDriver.pick(13);
        assertEquals(14, GameDriver.menuLabel());
        GameDriver.pick(15);
        assertEquals(16, GameDriver.menuLabel());
        assertEquals(false, GameDriver.get("musicEnabled"));
        assertEquals(false, GameDriver.get("sfxEnabled"));
        byte[] record = savedRecord();
        assertEquals("flags: easy scoring, vibration and sound off", 4, record[0]);
        assertEquals(36, record.length);
        // Utils.readInt at offset 1 must give 500, the same value hiScores[0] is expected to hold
        // after the restart.
        assertEquals(500, Utils.readInt(record, 1));

        // the pause menu leaves scoring alone
        GameDriver.newGame();
        GameDriver.pause();
        GameDriver.pick(17);
        assertEquals(17, GameDriver.menuLabel());
        assertEquals(true, GameDriver.get("easyScoring"));

        GameDriver.pick(38);
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu, 3000);
        // From the first row, LEFT wraps to exit, so FIRE ends the MIDlet.
        GameDriver.press(Canvas.LEFT);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Frogger), 5000);
        Frogger first = GameDriver.game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameDriver.waitFor("a new start", () -> MIDletBridge.getCurrentMIDlet() instanceof Frogger && MIDletBridge.getCurrentMIDlet() != first, 5000);
        // GameDriver.game is switched to the new instance before its loaded settings are checked.
        GameDriver.game = (Frogger) MIDletBridge.getCurrentMIDlet();
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu, 20000);
        assertEquals(true, GameDriver.get("easyScoring"));
        assertEquals(false, GameDriver.get("musicEnabled"));
        assertEquals(false, GameDriver.get("sfxEnabled"));
        // RIGHT from the first row shows the scoring row, now with label 17 instead of 18.
        GameDriver.press(Canvas.RIGHT);
        assertEquals(17, GameDriver.menuLabel());
        assertTrue(((int[]) GameDriver.get("hiScores"))[0] == 500);
    }
}
