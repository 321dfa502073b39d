/*
 * Drives the started game from its main menu: one LEFT press must land on the row labelled 39, and
 * FIRE there must hand control back to the emulator's Launcher, which then shows a screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    @Test
    public void theLastRowEndsTheMidletAndTheEmulatorShowsItsList() {
        GameDriver.start();
        GameDriver.press(Canvas.LEFT);
        assertEquals(39, GameDriver.menuLabel());
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("the MIDlet list", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000);
        GameDriver.waitFor("the list on the display", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 5000);
    }
}
