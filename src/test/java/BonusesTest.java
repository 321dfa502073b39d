/*
 * Plays a game until the frog reaches the rider, then checks whichever outcome happened: an extra
 * life drawn in the HUD, or swapped controls announced on screen and reset once the swap timer
 * reaches zero. The pickup is tried up to six times; each try waits until play runs and records
 * the lives just before piloting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BonusesTest {
    @Test
    public void theRiderGivesALifeOrSwapsTheControls() {
        GameDriver.start();
        GameDriver.newGame();
        AnimationPlayer rider = ((AnimationPlayer[]) GameDriver.get("specials"))[1];
        GameDriver.Sim.chaseRider = true;
        int[] before = new int[1];
        boolean picked = false;
        for (int tries = 0; !picked && tries < 6; tries++) {
            GameDriver.waitFor("play", () -> GameDriver.on("gameScreens") && !GameDriver.has(1) && !GameDriver.has(2), 20000);
            before[0] = GameDriver.integer("lives");
            // a pickup delays the next rider by 15 s on top of what was left
            picked = GameDriver.pilot(() -> GameDriver.integer("nextSpawnTimer") > 15000, 60000);
        }
        assertTrue("the rider was reached", picked);
        assertEquals("the rider left the carrier", 0, rider.state & 1);
        if ((Short) GameDriver.get("swapTimer") == 0) {
            int lives = Math.min(before[0] + 1, 5); // tries that score may already have filled the lives
            assertEquals(lives, GameDriver.integer("lives"));
            // With 3 lives the check reads y = 1 + 1 * 9 = 10; x 165 lies in the HUD past the
            // 160-pixel view, and 0x40E040 is the LIFE colour of the icon sheet.
            int y = 1 + (lives - 2) * 9;
            GameDriver.waitFor("the new life in the HUD", () -> GameDriver.pixel(165, y) == 0x40E040, 2000);
        } else {
            ItemList text = (ItemList) GameDriver.get("inTextView");
            assertEquals("^CONTROLS SWAPPED", ((Object[]) GameDriver.get(text, "items"))[0]);
            AnimationPlayer frog = GameDriver.player();
            GameDriver.waitFor("play", () -> !GameDriver.has(2) && !GameDriver.has(1) && !frog.isAnimating(), 3000);
            GameDriver.press(Canvas.LEFT);
            // Pattern 10 is the hop-right pattern, so under swapped controls a LEFT press must
            // start it.
            assertEquals("LEFT hops right", ((Tile[]) GameDriver.get("patterns"))[10], GameDriver.get(frog, "pattern"));
            GameDriver.waitFor("the controls back", () -> GameDriver.integer("swapTimer") == 0, 12000);
        }
    }
}
