/*
 * Starts the game and checks what startup produced: the Nokia handler class and the GameCanvas are
 * in use and the canvas is current. The loading screen must have been painted loadSteps plus
 * config[11] plus one times. The main menu must open with a WaveImage background and label 22, and
 * its pixels must then appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThePlatformClassShowsProgressAndOpensTheMainMenu() {
        Frogger game = GameDriver.start();
        assertTrue(GameDriver.get("handler") instanceof NokiaUIAbstraction);
        assertTrue(GameDriver.canvas() instanceof GameCanvas);
        assertEquals(GameDriver.canvas(), game.display.getCurrent());
        // the loading screen was repainted after every table, image, pattern block, level and bounds block
        short[] config = (short[]) GameDriver.get("config");
        assertEquals(GameDriver.integer("loadSteps") + config[11] + 1, GameDriver.integer("painting"));
        assertTrue(GameDriver.atMainMenu());
        Sprite[] menu = (Sprite[]) GameDriver.get("mainMenuScreens");
        assertTrue(menu[1] instanceof WaveImage);
        assertEquals(22, GameDriver.menuLabel());
        GameDriver.waitFor("the menu background on screen", () -> GameDriver.pixel(10, 10) == 0x102060, 5000);
        GameDriver.waitFor("the title on screen", () -> GameDriver.pixel(88, 110) == 0x40C040, 5000);
    }
}
