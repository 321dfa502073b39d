/*
 * Opens the instructions text from the main menu and from the pause menu. It checks that the text
 * contains the LEFT key's device name, that DOWN scrolls to a later page, and that FIRE returns to
 * the menu the text was opened from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InstructionsTest {
    static void showPageAndClose(String back) {
        GameDriver.pick(20);
        GameDriver.waitFor("the instructions", () -> GameDriver.on("introScreens"), 3000);
        Canvas canvas = GameDriver.canvas();
        // The expected name is built the same way for any emulated keypad: game action to key code
        // to key name, then upper-cased.
        String left = canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)).toUpperCase();
        assertTrue(Arrays.asList((Object[]) GameDriver.get(GameDriver.get("inTextView"), "items")).contains("LEFT: " + left));
        GameDriver.press(Canvas.DOWN);
        assertTrue("the next page", (Integer) GameDriver.get(GameDriver.get("inTextView"), "scrollStart") > 0);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor(back, () -> GameDriver.on(back), 3000);
    }

    @Test
    public void theTextWithTheKeyNamesPagesAndFireCloses() {
        GameDriver.start();
        showPageAndClose("mainMenuScreens");
        GameDriver.newGame();
        GameDriver.pause();
        showPageAndClose("pauseMenuScreens");
        assertEquals(256, (Integer) GameDriver.get("state") & 256);
    }
}
