/*
 * Loses one life on the road, rides a carrier, then loses one life in the water, checking the
 * lives left and the frog's frame after each death, plus the message and the return to the start
 * spot after the road death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DangersTest {
    @Test
    public void carsKillCarriersCarryAndOpenWaterDrowns() {
        GameDriver.start();
        GameDriver.newGame();
        AnimationPlayer frog = GameDriver.player();
        int startX = frog.dx, startY = frog.dy;
        GameDriver.dieOnRoad();
        assertEquals(2, GameDriver.integer("lives"));
        assertEquals("run over", 1, frog.frameIndex2);
        ItemList text = (ItemList) GameDriver.get("inTextView");
        assertEquals("^SPLAT!", ((Object[]) GameDriver.get(text, "items"))[0]);
        GameDriver.waitFor("the frog back on the start", () -> !GameDriver.has(1) && frog.dy == startY, 5000);
        assertEquals(startX, frog.dx);

        GameDriver.toSafeRow();
        int safe = frog.dy;
        GameDriver.pilot(() -> frog.dy < safe && !frog.isAnimating(), 20000);
        TileMap level = (TileMap) GameDriver.get("currentLevel");
        // A tile is 16 px in 1/256 units, so the frog's offset below the first carrier lane
        // divided by 4096 gives its lane index.
        int speed = level.vehicleSpeeds[(frog.dy - GameDriver.integer("homeY")) / 4096];
        int x = frog.dx;
        GameDriver.sleep(400);
        // The product is positive only when the frog moved the lane's way, e.g. speed -256 needs
        // dx to drop by at least 1024.
        assertTrue("carried along", (frog.dx - x) * speed >= 4 * speed * speed);

        GameDriver.drown();
        assertEquals(1, GameDriver.integer("lives"));
        assertEquals("drowned", 2, frog.frameIndex2);
        assertTrue(((Sprite) GameDriver.get("playerLayer")).visible);
    }
}
