/*
 * Plays two games to their end and checks where each goes. A score under 100 returns to the main
 * menu. A score earned by homing a frog opens the name entry, and the typed name and the score are
 * then checked in the high-score table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest {
    static void loseAllLives() {
        while (GameDriver.integer("lives") > 0) {
            GameDriver.waitFor("play", () -> !GameDriver.has(1) && !GameDriver.has(2), 8000);
            GameDriver.dieOnRoad();
        }
        ItemList text = (ItemList) GameDriver.get("inTextView");
        assertEquals("^GAME OVER", ((Object[]) GameDriver.get(text, "items"))[0]);
        assertEquals("^SCORE", ((Object[]) GameDriver.get(text, "items"))[2]);
    }

    @Test
    public void aLowScoreGoesToTheMenuAndAHighOneToTheNameEntry() {
        GameDriver.start();
        GameDriver.newGame();
        loseAllLives();
        assertTrue(GameDriver.integer("score") < 100);
        GameDriver.waitFor("the main menu", GameDriver::atMainMenu, 6000);

        GameDriver.newGame();
        // hopHome returns false when a life is lost, so the loop retries with the next frog until
        // one bay is filled.
        while (!GameDriver.hopHome())
            GameDriver.waitFor("play", () -> !GameDriver.has(1) && !GameDriver.has(2), 8000);
        loseAllLives();
        int score = GameDriver.integer("score");
        GameDriver.waitFor("the name entry", () -> GameDriver.on("transitionScreens"), 6000);
        CharPicker picker = (CharPicker) GameDriver.get("userChoice");
        CharEncoder map = ((TextRenderer) GameDriver.get("chars")).charMap;
        GameDriver.press(Canvas.UP);
        assertEquals(map.mapChar('A'), picker.displayChars[0]); // the letters follow '-'
        GameDriver.press(Canvas.DOWN);
        assertEquals(map.mapChar('-'), picker.displayChars[0]);
        GameDriver.press(Canvas.RIGHT, 2);
        GameDriver.press(Canvas.LEFT);
        assertEquals(map.mapChar('A'), picker.displayChars[0]);
        // FIRE confirms the first letter as 'A'; the next two steps set the second to 'A', and the
        // third is confirmed unchanged as '-'.
        GameDriver.press(Canvas.FIRE);
        GameDriver.press(Canvas.DOWN); // back from '-' past the '^' marker to the last glyph
        GameDriver.press(Canvas.RIGHT, 2); // and forward past it again
        GameDriver.press(Canvas.FIRE);
        GameDriver.press(Canvas.FIRE);
        GameDriver.waitFor("the table", () -> GameDriver.on("statsScreens"), 3000);
        // Expected slot for a score of 100 to 499: 230 gives 5 - 2 = 3, so the table reads 500,
        // 400, 300, 230, 200; a score of 500 or more takes slot 0.
        int slot = score >= 500 ? 0 : 5 - score / 100;
        int[] expected = {500, 400, 300, 200};
        int[] scores = new int[5];
        for (int i = 0, j = 0; i < 5; i++)
            scores[i] = i == slot ? score : expected[j++];
        assertArrayEquals(scores, (int[]) GameDriver.get("hiScores"));
        // The typed name A, A, - must be stored in the same slot as the score.
        assertArrayEquals(new byte[] {map.mapChar('A'), map.mapChar('A'), map.mapChar('-')}, ((byte[][]) GameDriver.get("hiScoreNames"))[slot]);
    }
}
