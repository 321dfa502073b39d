/*
 * Opens the high-score table from the main menu and from the pause menu of a running game, checks
 * its rows, and closes it with FIRE, which returns to the menu it came from.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoresTest {
    static void showAndClose(String back) {
        GameDriver.pick(19);
        GameDriver.waitFor("the table", () -> GameDriver.on("statsScreens"), 3000);
        Object[] rows = (Object[]) GameDriver.get(GameDriver.get("inTextView"), "items");
        assertEquals("^HIGH SCORES", rows[0]);
        byte[][] table = (byte[][]) GameDriver.get("dataBlocks");
        for (int i = 0; i < 5; i++)
            assertEquals(table[i], rows[2 + i]);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor(back, () -> GameDriver.on(back), 3000);
    }

    @Test
    public void theTableOpensFromBothMenusAndFireClosesIt() {
        GameDriver.start();
        showAndClose("mainMenuScreens");
        GameDriver.newGame();
        GameDriver.pause();
        showAndClose("pauseMenuScreens");
    }
}
