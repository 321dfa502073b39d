/*
 * Static drawing, array, byte-order and digit helpers, plus a TimerTask that forwards to a
 * Handler. For the task, schedule stores a callback and an id, and run calls handle(null, id, 0),
 * so schedule must be called before the task first runs. The clip helpers copy the Graphics clip
 * into a Bounds and back, which lets region drawing leave the caller's clip unchanged.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Utils extends TimerTask {

    private Handler callback;

    private int id;

    /**
     * Only stores the target; the task still has to be scheduled on a Timer.
     */
    public void schedule(Handler callback, int id) {
        this.callback = callback;
        this.id = id;
    }

    public void run() {
        callback.handle(null,id,0);
    }

    public static final void saveClip(Graphics graphics, Bounds clip) {
        clip.x = (short) graphics.getClipX();
        clip.y = (short) graphics.getClipY();
        clip.width = (short) graphics.getClipWidth();
        clip.height = (short) graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics, Bounds clip) {
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    public static char[] formatInt(int value, char[] chars, int offset, int length) {
        // Digits are written right to left and padded with zeros: 42 in length 4 gives "0042", and
        // 12345 in length 3 keeps only "345".
        for (int x=length + offset - 1; x >= offset; x--) {
            chars[x]=(char)((value%10)+'0');
            value=value/10;
        }
        return chars;
    }

    public static byte[] formatBytes(int value, byte[] bytes, int offset, int length, CharEncoder encoder) {
        for (int x=length + offset - 1; x >= offset; x--) {
            // Same digit layout as formatInt, but each digit is mapped to a font byte through the
            // encoder.
            bytes[x]=encoder.mapChar((char)((value%10)+'0'));
            value=value/10;
        }
        return bytes;
    }

    public static Image copyImage(Image image, Bounds bounds) {
        // The new mutable image is the region's size, and the region is drawn at its origin.
        Image img = Image.createImage(bounds.width, bounds.height);
        drawImageClipped(img.getGraphics(), image, bounds, 0, 0, null);
        return img;
    }

    public static final void drawImageClipped(Graphics graphics,
            Image image, Bounds bounds,
            int l, int t, Bounds backup) {
        if (backup != null) saveClip(graphics, backup);
        // setClip replaces the clip rather than intersecting it, and moving the image by -bounds.x
        // and -bounds.y shows only the region. A region at (16,8) drawn at (50,20) puts the image
        // at (34,12).
        graphics.setClip(l, t, bounds.width, bounds.height);
        graphics.drawImage(image, l - bounds.x, t - bounds.y, Graphics.TOP | Graphics.LEFT);
        if (backup != null) restoreClip(graphics, backup);
    }

    public static final void fillBytes(byte[] array, int offset, int length, byte value) {
        while(length > 0) {
            array[offset++] = value;
            length--;
        }
    }

    public static final void fillObjects(Object[] array, int offset, int length, Object value) {
        while(length > 0) {
            array[offset++] = value;
            length--;
        }
    }

    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public static final int readInt(byte[] data, int pos) {
        // Big-endian: the bytes 00 00 01 02 give 258.
        return (Utils.toUnsigned(data[pos++]) << 24) | (Utils.toUnsigned(data[pos++]) << 16) | (Utils.toUnsigned(data[pos++]) << 8) | (Utils.toUnsigned(data[pos++]));
    }

    public static final int toUnsigned(byte value) {
        // Turns a signed byte into 0..255, so -1 gives 255.
        return value < 0? value + 256:value;
    }

    public static final void writeInt(int value, byte[] stream, int pos) {
        // Fills pos..pos+3 big-endian, writing the lowest byte first at pos+3.
        pos+=4;
        pos--;
        stream[pos]= (byte)(value & 0xff);
        pos--;
        stream[pos]= (byte)((value =value >> 8) & 0xff);
        pos--;
        stream[pos]= (byte)((value =value >> 8) & 0xff);
        pos--;
        stream[pos]= (byte)((value =value >> 8) & 0xff);
    }

    public static final int indexOf(short[] array, short value) {
        int len = array.length;
        for (int i = 0; i < len; i++)  {
            if (array[i]==value) return i;
        }
        // -1 means the value is absent.
        return -1;
    }

    public static final void drawProgress(Graphics graphics, int progress, int max, int x, int y, int width, int height, int color) {
        // Filled length scales with progress: 30 of 120 over a width of 80 gives 20 pixels. A max
        // of 0 throws ArithmeticException.
        int pos = progress * width / max;
        graphics.setColor(color);
        // The outline sits one pixel outside the bar on every side.
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        graphics.fillRect(x, y, pos, height);
    }

}
