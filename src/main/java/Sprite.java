/*
 * Base for drawable items, holding a visibility flag, a bounds rectangle and a saved-clip
 * rectangle. Subclasses call paintSelf before drawing, to save the graphics clip and narrow it to
 * bounds, and paintClip afterwards to restore it. A bounds.x of -1, set by the no-argument
 * constructor, turns clipping off.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public boolean visible;
    public Bounds bounds;
    protected Bounds clip;
    public boolean dirty;

    protected Sprite() {
        bounds = new Bounds();
        clip = new Bounds();
        bounds.x = -1;
    }

    protected Sprite(int x, int y, int w, int h) {
        clip = new Bounds();
        Bounds b = new Bounds();
        bounds = b;
        b.set(x, y, w, h);
    }

    protected void paintSelf(Graphics g) {
        if (bounds.x != -1) {
            Utils.saveClip(g, clip);
            Utils.restoreClip(g, bounds);
        }
    }

    protected void paintClip(Graphics g) {
        if (bounds.x != -1)
            Utils.restoreClip(g, clip);
    }

    public abstract void paint(Graphics g);

    protected final void updateVisibility() {
        // dirty only ever hides a sprite; nothing here makes it visible again.
        if (dirty)
            visible = false;
    }
}
