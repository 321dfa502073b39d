/*
 * Checks that the view starts scrolled to the bottom of the field. Once the frog is piloted onto
 * the vehicleLanesEnd row, the view must scroll to the top with a HALF WAY message, and it must
 * return to the bottom after the frog drowns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScrollingTest {
    @Test
    public void theViewScrollsUpPastTheSafeRowAndBackAfterALostLife() {
        GameDriver.start();
        GameDriver.newGame();
        // bottom is the largest viewportOffset, where the view shows the last viewHeight of the
        // gameHeight. A new game must start there.
        int bottom = GameDriver.integer("gameHeight") - GameDriver.integer("viewHeight");
        assertTrue(bottom > 0);
        assertEquals(bottom, GameDriver.integer("viewportOffset"));
        GameDriver.waitFor("the start row on screen", () -> GameDriver.pixel(10, 212) == 0x604080, 2000);
        int safe = GameDriver.integer("vehicleLanesEnd");
        GameDriver.pilot(() -> GameDriver.player().dy == safe, 60000);
        GameDriver.waitFor("the scroll", () -> GameDriver.has(8), 2000);
        ItemList text = (ItemList) GameDriver.get("inTextView");
        assertEquals("^HALF WAY", ((Object[]) GameDriver.get(text, "items"))[0]);
        GameDriver.waitFor("the top", () -> GameDriver.integer("viewportOffset") == 0 && !GameDriver.has(8), 5000);
        GameDriver.waitFor("the bays on screen", () -> GameDriver.pixel(10, 3) == 0x206020, 2000);
        GameDriver.drown();
        GameDriver.waitFor("the bottom", () -> GameDriver.integer("viewportOffset") == bottom, 5000);
    }
}
