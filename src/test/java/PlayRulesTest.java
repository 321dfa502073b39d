/*
 * Tries each rule of play on one running game. The class setup starts the game once and pins the
 * viewport, and before each test the game waits for play and resets lives to 3. Tests move the
 * frog by writing its dx and dy, then wait for the score to change or for lives to drop to 2. When
 * a life is lost, they check which frame frog.frameIndex2 shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, each tried by putting the frog where the rule applies. */
public class PlayRulesTest {
    static AnimationPlayer frog;

    @BeforeClass
    public static void start() {
        GameDriver.start();
        GameDriver.newGame();
        frog = GameDriver.player();
        GameDriver.call("setViewport", 0); // no scroll pauses play when the frog is put up the field
    }

    @Before
    public void inPlayWithThreeLives() {
        // Game state carries over between tests, so each test starts by waiting for play and
        // restoring three lives. lostALife depends on that starting count of 3.
        GameDriver.waitFor("play", () -> !GameDriver.has(1) && !GameDriver.has(2), 8000);
        GameDriver.set(GameDriver.game, "lives", (byte) 3);
    }

    static void put(int x, int y) {
        GameDriver.run(() -> {
            frog.dx = x;
            frog.dy = y;
        });
    }

    static void lostALife(int frame) {
        GameDriver.waitFor("a lost life", () -> GameDriver.integer("lives") == 2, 2000);
        assertEquals(frame, frog.frameIndex2);
    }

    /**
     * Scans vehicles for one whose oldState has every bit of the mask, whose state has both low
     * bits set, and whose dx lies between from and to shifted left by 8. The last match wins. For
     * example, carrier(256, 16, 48) accepts dx from 4096 to 12288.
     */
    static AnimationPlayer carrier(int oldState, int from, int to) {
        AnimationPlayer[] found = new AnimationPlayer[1];
        GameDriver.waitFor("a carrier", () -> {
            for (AnimationPlayer c : (AnimationPlayer[]) GameDriver.get("vehicles"))
                if ((c.oldState & oldState) == oldState && (c.state & 3) == 3 && c.dx >= from << 8 && c.dx <= to << 8)
                    found[0] = c;
            return found[0] != null;
        }, 30000);
        return found[0];
    }

    @Test
    public void aFreeBayScoresTheFlyPaysAndAFullBayOrAMissCostsALife() {
        AnimationPlayer fly = ((AnimationPlayer[]) GameDriver.get("specials"))[0];
        GameDriver.waitFor("the fly", () -> (fly.state & 1) == 1 && GameDriver.integer("targetHome") >= 0, 20000);
        AnimationPlayer bay = ((AnimationPlayer[]) GameDriver.get("frogs"))[GameDriver.integer("targetHome")];
        int score = GameDriver.integer("score"), top = GameDriver.integer("minPlayerY");
        short[] table = (short[]) GameDriver.get("scoreTable");
        put(bay.dx, top);
        GameDriver.waitFor("the bay", () -> GameDriver.integer("homedCount") == 1, 2000);
        assertEquals(16, bay.oldState & 16);
        // Four characters from index 1 of timeString are parsed as the time bonus that the score
        // must include.
        int bonus = Integer.parseInt(new String((char[]) GameDriver.get("timeString"), 1, 4));
        assertEquals(score + table[2] + table[4] + 200 + bonus, GameDriver.integer("score")); // the new row, the bay, the fly, the time
        assertEquals(-1, GameDriver.integer("targetHome"));

        // Calling the @Before step directly resets lives for the next case: landing on the same
        // bay, now full, must cost a life.
        inPlayWithThreeLives();
        put(bay.dx, top);
        lostALife(0);
        inPlayWithThreeLives();
        // Picks another bay, the next one by kind, wrapping from 4 back to 0. The frog lands 3 *
        // 1024 right of that bay's dx, and the assertions show this costs a life and leaves
        // homedCount at 1.
        AnimationPlayer free = ((AnimationPlayer[]) GameDriver.get("frogs"))[bay.kind == 4 ? 0 : bay.kind + 1];
        put(free.dx + 3 * 1024, top);
        lostALife(0);
        assertEquals(1, GameDriver.integer("homedCount"));
    }

    @Test
    public void theTimeRunningOutCostsALife() {
        // lostALife waits up to 2000, so a timeLeft of 60 must run out well inside that wait.
        GameDriver.set(GameDriver.game, "timeLeft", 60);
        lostALife(0);
    }

    @Test
    public void aCrocCarriesOnItsBackAndBitesWithItsHead() {
        AnimationPlayer croc = carrier(256, 16, 48);
        int speed = ((TileMap) GameDriver.get("currentLevel")).vehicleSpeeds[croc.kind];
        // The frog is put 1024 in from the croc's dx. After 300 ms lives must still be 3, and its
        // drift from that spot must be zero or have the sign of the lane speed, which shows it
        // moved with the croc.
        put(croc.dx + 1024, croc.dy);
        GameDriver.sleep(300);
        assertEquals(3, GameDriver.integer("lives"));
        assertTrue("carried", (frog.dx - croc.dx - 1024) * speed >= 0);
        croc = carrier(256, 16, 48);
        // This works out to croc.dx + width - gridCheck - 2048, near the croc's far end. Landing
        // there must cost a life with frame 2.
        put(croc.dx + croc.width - GameDriver.integer("gridCheck") - 4096 + 2048, croc.dy);
        lostALife(2);
    }

    @Test
    public void aDivingCarrierDrownsTheFrogOnceUnder() {
        // Mask 8 | 1 needs both bits in oldState. Standing on such a carrier must end in a lost
        // life with frame 2.
        AnimationPlayer turtles = carrier(8 | 1, 16, 128);
        put(turtles.dx + 2048, turtles.dy);
        lostALife(2);
    }
}
