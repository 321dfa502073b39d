/*
 * Draws an image one row at a time, shifting each row sideways by the next entry of waveTable so
 * the picture ripples. The starting entry moves on by one each paint, so the pattern moves one row
 * per frame. The caller's clip is saved before drawing and restored afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaveImage extends ImageBlock {

    private byte offset;

    private byte[] waveTable;

    private Bounds bounds3;

    public WaveImage(Image image, short dx, short dy, short width, short height, short x, short y, byte[] data) {
        // The base constructor covers the whole image and leaves centring off; the region actually
        // drawn is kept separately in bounds3.
        super(image, x, y, false);
        this.bounds3 = new Bounds();
        this.bounds3.x = dx;
        this.bounds3.y = dy;
        this.bounds3.width = width;
        this.bounds3.height = height;
        this.waveTable = data;
    }

    public void paint(Graphics graphics) {
        int len = waveTable.length;
        byte[] data = waveTable;
        int offset = this.offset;
        int x = this.x;
        int y = this.y;
        int dx = this.bounds3.x;
        int dy = this.bounds3.y;
        int width = this.bounds3.width;
        int height = this.bounds3.height;
        Image image = this.image;
        Utils.saveClip(graphics, clip);
        for (int row = 0; row < height; row++) {
            // Row r uses table entry (start + r) mod length. A one-pixel-high clip picks out that
            // row, while the image keeps one vertical position, so only the horizontal shift
            // changes per row.
            int posX = (x + data[offset++]);
            graphics.setClip(posX, y + row, width, 1);
            graphics.drawImage(image, posX - dx, y - dy, 0);
            // The table wraps both within a frame and across frames, so it may be shorter than the
            // image height.
            if (offset == len) {
                offset = 0;
            }
        }
        this.offset++;
        if (this.offset == len) {
            this.offset = 0;
        }
        Utils.restoreClip(graphics, clip);
    }

}
