/*
 * Drives one game through GameDriver and checks how the frog hops. A LEFT press moves dx back by
 * 4096 and leaves dy as it was. Piloted forward hops score 10, but only on the first visit to a
 * row. DOWN presses cannot take dy below the start row, and eleven RIGHT hops leave dx at
 * maxPlayerX. It ends by counting setLights(0, 100) lines in the printed stub output before and
 * after a 5.5 second spell with no hop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HoppingTest {
    @Test
    public void arrowsHopOneTileNewRowsScoreAndTheFrogStaysInTheField() {
        GameDriver.start();
        GameDriver.newGame();
        AnimationPlayer frog = GameDriver.player();
        int x = frog.dx, y = frog.dy;
        GameDriver.press(Canvas.LEFT);
        // Positions are read only once isAnimating turns false, so dx and dy are never compared
        // mid-hop.
        GameDriver.waitFor("the hop", () -> !frog.isAnimating(), 1000);
        assertEquals(x - 4096, frog.dx);
        assertEquals(y, frog.dy);
        // forward onto the road when no car comes: one new row scores
        GameDriver.pilot(() -> frog.dy < y && !frog.isAnimating(), 20000);
        assertEquals(y - 4096, frog.dy);
        GameDriver.waitFor("the score", () -> GameDriver.integer("score") == 10, 1000);
        GameDriver.press(Canvas.DOWN);
        GameDriver.waitFor("the hop back", () -> frog.dy == y && !frog.isAnimating(), 1000);
        GameDriver.pilot(() -> frog.dy < y && !frog.isAnimating(), 20000);
        GameDriver.sleep(200);
        assertEquals("a row reached before scores nothing", 10, GameDriver.integer("score"));
        // The frog is one row above y, so the first DOWN returns it to y. The second tries to go
        // lower, and the next assertion shows that this leaves dy at y.
        GameDriver.press(Canvas.DOWN, 2);
        GameDriver.waitFor("the hop back", () -> !frog.isAnimating(), 1000);
        assertEquals("the frog stays on the bottom row", y, frog.dy);
        // The assertion after these eleven RIGHT hops expects dx to be held at maxPlayerX rather
        // than carried past it.
        for (int i = 0; i < 11; i++) {
            GameDriver.press(Canvas.RIGHT);
            GameDriver.waitFor("the hop", () -> !frog.isAnimating(), 1000);
        }
        assertEquals(GameDriver.integer("maxPlayerX"), frog.dx);
        // with no hop for five seconds the backlight is set on again
        int lights = GameDriver.printed().split("setLights\\(0, 100\\)").length;
        GameDriver.sleep(5500);
        assertTrue(GameDriver.printed().split("setLights\\(0, 100\\)").length > lights);
    }
}
