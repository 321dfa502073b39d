/*
 * Plays both levels by filling the five bays of each. After every homed frog it checks the count,
 * the points and the time bonus text, and after the last level it expects the end screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HomesTest {
    @Test
    public void fiveBaysFinishALevelAndTheLastLevelEndsInTheEndScreen() {
        GameDriver.start();
        GameDriver.newGame();
        short[] table = (short[]) GameDriver.get("scoreTable");
        for (int level = 0; level < 2; level++) {
            for (int bay = 1; bay <= 5; bay++) {
                int score = GameDriver.integer("score"), lives = GameDriver.integer("lives");
                for (int tries = 0; !GameDriver.hopHome(); tries++) {
                    // Bounds the retries at twice the lives held when this bay began.
                    assertTrue("lives ran out", tries < 2 * lives);
                    GameDriver.waitFor("play", () -> !GameDriver.has(1) && !GameDriver.has(2), 15000);
                    // The baseline is taken again after each lost frog, so only the points from
                    // the homing itself count.
                    score = GameDriver.integer("score");
                }
                assertEquals(bay, GameDriver.integer("homedCount"));
                // A homing must add at least entry 4 of the score table, and the fifth bay must
                // also add entry 3.
                assertTrue(GameDriver.integer("score") >= score + table[4] + (bay == 5 ? table[3] : 0));
                ItemList text = (ItemList) GameDriver.get("inTextView");
                assertEquals("^TIME BONUS", ((Object[]) GameDriver.get(text, "items"))[0]);
                if (bay < 5) {
                    // a new frog starts once the bonus has shown
                    GameDriver.waitFor("a new frog", () -> !GameDriver.has(1) && GameDriver.player().dy == GameDriver.integer("playerStartY"), 6000);
                }
            }
            int next = level + 1;
            // Only the first level leads to another; after the second, the game ends.
            if (next < 2)
                GameDriver.waitFor("the next level", () -> GameDriver.integer("levelIndex") == next && !GameDriver.has(2), 12000);
        }
        GameDriver.waitFor("the end screen", () -> GameDriver.on("endScreens"), 8000);
        ItemList text = (ItemList) GameDriver.get("inTextView");
        assertEquals("^WELL DONE!", ((Object[]) GameDriver.get(text, "items"))[0]);
    }
}
