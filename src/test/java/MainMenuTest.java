/*
 * Walks the main menu row by row with RIGHT and records each label id shown. It then goes back
 * with LEFT and picks a row with FIRE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void leftAndRightCycleTheRowsAndFirePicksTheRowShown() {
        GameDriver.start();
        int[] labels = new int[8];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = GameDriver.menuLabel();
            GameDriver.press(Canvas.RIGHT);
        }
        // play, scoring (normal), instructions, vibration on, sound on, high scores, exit, and round again
        assertArrayEquals(new int[] {22, 18, 20, 13, 15, 19, 39, 22}, labels);
        // After eight RIGHT presses the menu is on row 1 (18). Two LEFTs wrap back to the last row
        // (39), and four more reach row 2 (20).
        GameDriver.press(Canvas.LEFT, 2);
        assertEquals(39, GameDriver.menuLabel());
        GameDriver.press(Canvas.LEFT, 4);
        assertEquals(20, GameDriver.menuLabel());
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("the instructions", () -> GameDriver.on("introScreens"), 3000);
        assertTrue(GameDriver.has(2048));
    }
}
