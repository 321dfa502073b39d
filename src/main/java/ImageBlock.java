/*
 * Draws the region bounds2 of an image at (x, y), clipped to that region's size. When centered is
 * set, paint recomputes x and y so the region sits in the middle of the sprite's bounds. The
 * six-argument constructor turns on centring and takes the region's origin, while the
 * eight-argument one places the region at a fixed x, y and leaves centered false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBlock extends Sprite {

    public Image image;

    public boolean centered;

    public short x;

    public short y;

    public Bounds bounds2 = new Bounds();

    public ImageBlock() {
        super();
    }

    public ImageBlock(Image image, short x, short y, boolean dirty) {
        // Uses the whole image as the region and places it at x, y without centring.
        this(image, x, y, (short)0, (short)0, (short)image.getWidth(), (short)image.getHeight(), dirty);
    }

    public ImageBlock(Image image, boolean dirty) {
        this(image, (short)0, (short)0, (short)image.getWidth(), (short)image.getHeight(), dirty);
    }

    public ImageBlock(Image image, short x, short y, short width, short height, boolean dirty) {
        super();
        this.image = image;
        this.dirty = dirty;
        this.bounds2.x = x;
        this.bounds2.y = y;
        this.bounds2.width = width;
        this.bounds2.height = height;
        this.centered = true;
        this.visible = true;
    }

    public ImageBlock(Image image, short x, short y, short dx, short dy, short width, short height, boolean dirty) {
        this.image = image;
        this.bounds2.x = dx;
        this.bounds2.y = dy;
        this.bounds2.width = width;
        this.bounds2.height = height;
        this.dirty = dirty;
        visible = true;
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics graphics) {
        paintSelf(graphics);
        if (centered) {
            // The shift applies to the difference, so bounds.width 100 and a region width of 40
            // give x = bounds.x + 30.
            x = (short) (bounds.x + (bounds.width - bounds2.width >> 1));
            y = (short) (bounds.y + (bounds.height - bounds2.height >> 1));
        }
        if (image != null) {
            // Passing clip saves the caller's clip and restores it after the region is drawn.
            Utils.drawImageClipped(graphics, image, bounds2, x, y, clip);
        }
        paintClip(graphics);
        updateVisibility();
    }

}
