/*
 * Holds a mutable integer rectangle and builds arrays of them from a config block. loadRects reads
 * one block through DataReader.readConfig, resolving shared entries against game.configData, and
 * turns each short row into one rectangle.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;

    public final void copyFrom(Bounds other) {
        set(other.x, other.y, other.width, other.height);
    }

    public final void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public static Bounds[] loadRects(GameMidlet game, DataInputStream in,
                                     byte category, String charEncoding)
            throws IOException {
        FrameData sd = DataReader.readConfig(in, category,
                game.configData, charEncoding);
        // Each shortGrid row must hold at least four values, read as x, y, width, height, and
        // extra values are ignored. A block with no short arrays leaves shortGrid null, so the
        // block must contain at least one.
        int count = sd.shortGrid.length;
        Bounds[] rects = new Bounds[count];
        for (int i = 0; i < count; i++) {
            short[] data = sd.shortGrid[i];
            Bounds r = new Bounds();
            r.set(data[0], data[1], data[2], data[3]);
            rects[i] = r;
        }
        return rects;
    }
}
