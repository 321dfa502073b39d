/*
 * Full-screen Nokia canvas that forwards key press, repeat and release events to the game under
 * distinct event codes. It hands painting to GameMidlet.render and maps show/hide to setFocus, so
 * hiding pauses the game.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
    private final GameMidlet game;

    public GameCanvas(GameMidlet game) {
        this.game = game;
    }

    protected void keyPressed(int keyCode) {
        game.dispatchKey(Handler.KEY_PRESSED, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        game.dispatchKey(1048578, keyCode);
    }

    protected void keyReleased(int keyCode) {
        game.dispatchKey(1048577, keyCode);
    }

    protected void paint(Graphics g) {
        game.render(g);
    }

    protected void hideNotify() {
        game.setFocus(false);
    }

    protected void showNotify() {
        game.setFocus(true);
    }
}
