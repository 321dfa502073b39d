/*
 * Checks the two ways into the pause menu: a FIRE press, and the canvas being hidden by another
 * Displayable. It also checks that FIRE on the first row resumes through the level message, and
 * that row 38 leaves to the main menu. After leaving, instructions close back to the main menu
 * rather than the pause menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    static Object[] text() {
        return (Object[]) GameDriver.get(GameDriver.get("inTextView"), "items");
    }

    static void pausedWithTheScore() {
        GameDriver.waitFor("the pause menu", () -> GameDriver.on("pauseMenuScreens"), 3000);
        assertEquals("^PAUSED", text()[0]);
        assertEquals("^SCORE", text()[2]);
        // The first row shows label 22, the same label as the main menu's first row, and FIRE on
        // it resumes play.
        assertEquals(22, GameDriver.menuLabel());
    }

    @Test
    public void fireAndHidingOpenThePauseMenuWhichResumesOrLeaves() {
        GameDriver.start();
        GameDriver.newGame();
        GameDriver.press(Canvas.FIRE);
        pausedWithTheScore();
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("the level message", () -> GameDriver.on("gameScreens") && GameDriver.has(512), 3000);
        assertEquals("^GET READY", text()[0]);
        GameDriver.waitFor("play", () -> !GameDriver.has(512), 5000);

        // hiding the game during play
        GameDriver.game.display.setCurrent(new Form("elsewhere"));
        pausedWithTheScore();
        GameDriver.game.display.setCurrent(GameDriver.canvas());
        GameDriver.waitFor("the canvas back", () -> GameDriver.canvas().isShown(), 3000);

        GameDriver.pick(38);
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu, 3000);
        // text opened from the main menu now closes back to it
        GameDriver.pick(20);
        GameDriver.waitFor("the instructions", () -> GameDriver.on("introScreens"), 3000);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu, 3000);
    }
}
