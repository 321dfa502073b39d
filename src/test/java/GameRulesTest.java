/*
 * Checks the game's inner rules directly on the running MIDlet while its main menu shows: timer
 * slots, the job worker, the name picker's glyph range, pattern timing, high-score insertion and
 * storage, extra lives, and centred text and images. Game methods run through GameDriver.call on
 * the display's event thread, and fields are read or set by reflection. The game is started once
 * for the class, so every test works on the same game and on the fields the others changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on the started game while its main menu shows. */
public class GameRulesTest {
    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    static int timers() {
        return (Byte) GameDriver.get("activeTimers");
    }

    @Test
    public void timersExpireOnceStopAndNumberTenAtMost() {
        GameDriver.call("startTimer", 100, 8);
        assertEquals(1, timers());
        // Within 2 s the 100 ms timer must have run out: state bit 64 is set and no timer is
        // active.
        GameDriver.waitFor("the expiry", () -> GameDriver.has(64) && timers() == 0, 2000);
        GameDriver.call("startTimer", 5000, 4);
        GameDriver.call("startTimer", 5000, 5);
        GameDriver.call("stopTimer", 4);
        assertEquals(1, timers());
        GameDriver.call("stopTimer", 0); // the free slot before it holds id 0 but runs nothing
        assertEquals(1, timers());
        int[] slots = (int[]) GameDriver.get("timers");
        // After id 4 is stopped, the timer with id 5 must still sit at index 3 of the timers
        // array.
        assertEquals(5, slots[3]);
        GameDriver.call("stopTimer", 5);
        for (int i = 0; i < 10; i++)
            GameDriver.call("startTimer", 60000, 20 + i);
        try {
            // Ten running timers fill every slot, so an eleventh start must fail; call rethrows
            // the RuntimeException thrown inside the game.
            GameDriver.call("startTimer", 60000, 30);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Not enough timers", e.getMessage());
        }
        for (int i = 0; i < 10; i++)
            GameDriver.call("stopTimer", 20 + i);
        assertEquals(0, timers());
    }

    @Test
    public void aJobPostedByARunningJobRunsToo() {
        Worker worker = new Worker(GameDriver.game);
        boolean[] ran = new boolean[1];
        new Thread(worker).start();
        // The outer job posts the inner one while the worker is running it, so the worker must
        // still pick the inner job up afterwards.
        worker.post(() -> worker.post(() -> ran[0] = true));
        GameDriver.waitFor("the second job", () -> {
            synchronized (worker) {
                return ran[0];
            }
        }, 2000);
        worker.stop();
    }

    @Test
    public void theNameEntryReachesTableSlotsPast127() {
        short[] codes = new short[130];
        byte[] glyphs = new byte[130];
        for (int i = 0; i < 130; i++) {
            // Glyph 127 is '-', where the picker starts as in the name entry; one UP must reach
            // glyph 128, which a byte holds as -128.
            codes[i] = (short) (i == 127 ? '-' : 256 + i);
            glyphs[i] = (byte) i;
        }
        TextRenderer font = (TextRenderer) GameDriver.get("chars");
        TextRenderer wide = new TextRenderer(Image.createImage(80, 8), font.cellWidth, font.cellHeight, 0, new CharEncoder(codes, glyphs, null, null));
        CharPicker picker = new CharPicker(GameDriver.game, wide, 1, 0, 0, Image.createImage(8, 8), new Bounds());
        GameDriver.run(() -> picker.handle(null, Handler.KEY_PRESSED, GameDriver.canvas().getKeyCode(Canvas.UP)));
        assertEquals((byte) 128, picker.displayChars[0]);
    }

    @Test
    public void patternsStepRepeatAndMove() {
        AnimationPlayer sprite = new AnimationPlayer(GameDriver.game);
        sprite.setFrames(GameDriver.game.getShortArray(4));
        Tile pattern = new Tile();
        pattern.attributes = new byte[] {0, 1, 2};
        pattern.xs = new short[] {100, 50, 50};
        // Worked trace: the steps last 100, 50 and 50 ms and move dx by 1, 2 and 3 after a start
        // delta of 5. One pass moves dx 6, 8, 11, the second 12, 14, 17, and the count of 2 ends
        // it.
        pattern.ys = new short[] {5, 1, 2, 3};
        sprite.setPatternEx(pattern, 2);
        assertTrue(sprite.isAnimating());
        assertEquals(6, sprite.dx); // the start delta and the first step's
        assertFalse(sprite.advance((short) 50));
        assertEquals(0, sprite.frameIndex2);
        assertFalse(sprite.advance((short) 60)); // 10 ms late: the next step is 10 ms shorter
        assertEquals(1, sprite.frameIndex2);
        assertEquals(40, sprite.delay);
        assertFalse(sprite.advance((short) 40));
        assertEquals(2, sprite.frameIndex2);
        assertEquals(11, sprite.dx);
        assertFalse(sprite.advance((short) 50)); // the second pass starts over
        assertEquals(0, sprite.frameIndex2);
        assertEquals(12, sprite.dx);
        assertFalse(sprite.advance((short) 100));
        assertFalse(sprite.advance((short) 50));
        assertTrue(sprite.advance((short) 50)); // two passes done
        assertFalse(sprite.isAnimating());
        assertEquals(2, sprite.frameIndex2);
        assertEquals(17, sprite.dx);
        assertTrue(sprite.advance((short) 50));
    }

    @Test
    public void aScoreGoesAboveItsEqualTheLastDropsOffAndTheRecordReadsBack() {
        // Score 300 ties the table's 300 and goes in front of it: the new name '---' takes index
        // 2, the old 'CCC' moves to 3, and the fifth entry drops off.
        GameDriver.set(GameDriver.game, "score", 300);
        GameDriver.call("insertHighScore");
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, (int[]) GameDriver.get("hiScores"));
        CharEncoder map = ((TextRenderer) GameDriver.get("chars")).charMap;
        byte[][] names = (byte[][]) GameDriver.get("hiScoreNames");
        assertArrayEquals(new byte[] {map.mapChar('-'), map.mapChar('-'), map.mapChar('-')}, names[2]);
        assertArrayEquals(new byte[] {map.mapChar('C'), map.mapChar('C'), map.mapChar('C')}, names[3]);
        // Each table row is also kept as text: the score padded to six digits, then the name.
        byte[] row = ((byte[][]) GameDriver.get("dataBlocks"))[2];
        byte[] expected = new byte[11];
        CharEncoder.encode("^000300 ---", expected, map);
        assertArrayEquals(expected, row);
        GameDriver.set(GameDriver.game, "score", 50);
        // 50 is below every entry, so the table stays as it is.
        GameDriver.call("insertHighScore");
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, (int[]) GameDriver.get("hiScores"));
        // the record in the store holds the same table
        GameDriver.set(GameDriver.game, "hiScores", new int[5]);
        GameDriver.call("loadSave");
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, (int[]) GameDriver.get("hiScores"));
        assertArrayEquals(new byte[] {map.mapChar('-'), map.mapChar('-'), map.mapChar('-')}, ((byte[][]) GameDriver.get("hiScoreNames"))[2]);
    }

    @Test
    public void pointsGiveALifeEachIntervalUpToFive() {
        GameDriver.set(GameDriver.game, "lives", (byte) 3);
        GameDriver.set(GameDriver.game, "score", 950);
        // From 950, a gain of 100 crosses one interval and gives a life; another 100 crosses none.
        GameDriver.call("addDistance", 100);
        assertEquals(4, GameDriver.integer("lives"));
        GameDriver.call("addDistance", 100);
        assertEquals(4, GameDriver.integer("lives"));
        GameDriver.call("addDistance", 2000); // two intervals at once give one life
        assertEquals(5, GameDriver.integer("lives"));
        // At five lives a further interval adds none.
        GameDriver.call("addDistance", 1000);
        assertEquals(5, GameDriver.integer("lives"));
    }

    @Test
    public void aLeadingMarkCentresTheText() {
        TextRenderer font = (TextRenderer) GameDriver.get("chars");
        Image image = Image.createImage(40, 10);
        GameDriver.run(() -> {
            image.getGraphics().setColor(0);
            image.getGraphics().fillRect(0, 0, 40, 10);
            font.drawText("^I", 0, -1, image.getGraphics(), 0, 0, 40);
        });
        int[] pixels = new int[400];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 10);
        int left = 40, right = -1;
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xFFFFFF) != 0) {
                left = Math.min(left, i % 40);
                right = Math.max(right, i % 40);
            }
        // With the leading '^', the glyph must fall in columns 16 to 23, around column 20, the
        // centre of the 40-pixel width.
        assertTrue("the glyph lies in the middle cell: " + left + ".." + right, left >= 16 && right < 24);
    }

    @Test
    public void aCentredImageKeepsItsBoundsOrigin() {
        ImageBlock block = new ImageBlock(Image.createImage(10, 10), false);
        block.bounds.set(10, 20, 40, 40);
        GameDriver.run(() -> block.paint(Image.createImage(60, 60).getGraphics()));
        // Centred in bounds 10, 20, 40 by 40: x = 10 + (40 - 10) / 2 = 25 and y = 20 + (40 - 10) /
        // 2 = 35.
        assertEquals(25, block.x);
        assertEquals(35, block.y);
    }
}
