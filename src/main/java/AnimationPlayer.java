/*
 * Steps a sprite through images fetched from the owning GameMidlet: setFrames supplies the image
 * ids and shows the first, setPatternEx starts a Tile pattern, and the caller then feeds elapsed
 * time into advance(short). Any time left over when a step runs out is carried into the next
 * step's delay. Each frame change refreshes both the pixel size and the 8-bit fixed-point size.
 */
import javax.microedition.lcdui.Image;

/**
 * Plays a Tile: attributes are frame indices, and xs are step durations multiplied by scale. ys
 * and tileIds are optional per-step dx/dy deltas. flags3 bit 1 marks active, bit 2 uses ys,
 * and bit 4 uses tileIds.
 */
public class AnimationPlayer extends SpriteState {

    public byte frameIndex2;

    public Image image;

    public int scale = 1;

    public short timer;

    public short delay;

    private short count;

    public short pixelWidth;

    public short pixelHeight;

    private int repeats;

    private Tile pattern;

    private short[] frames;

    private final GameMidlet owner;

    private int flags3;

    public final boolean isAnimating() {
        return BitUtil.has(flags3, 1);
    }

    public final boolean isActive() {
        // Reads the inherited state, not flags3.
        return BitUtil.has(state,1);
    }

    public AnimationPlayer(GameMidlet owner) {
        super();
        this.owner = owner;
    }

    public final void setFrames(short[] frames) {
        this.frames = frames;
        setFrame((byte)0);
    }

    public final void setFrame(byte index) {
        this.frameIndex2 = index;
        // The index selects an entry of frames, so setFrames must have been called before any
        // frame is shown.
        this.image = owner.takeImage(frames[index], false);
        pixelWidth = (short) image.getWidth();
        pixelHeight = (short) image.getHeight();
        // Stored shifted left by 8, so pixelWidth 16 gives 4096.
        width = (pixelWidth<<8);
        height = (pixelHeight<<8);
    }

    public final void setPatternEx(Tile pattern, int repeats) {
        this.pattern = pattern;
        this.repeats = repeats;
        boolean active = pattern!=null;
        this.flags3 = BitUtil.combine(this.flags3, 1, active);
        timer=-1;
        if (active) {
            count = (short) pattern.attributes.length;
            boolean withYs = pattern.ys!=null;
            this.flags3 = BitUtil.combine(this.flags3, 2, withYs);
            boolean withTileIds = pattern.tileIds!=null;
            this.flags3 =  BitUtil.combine(this.flags3, 4, withTileIds);
            if (withYs) {
                this.dx+=pattern.ys[0];
            }
            if (withTileIds) {
                this.dy+=pattern.tileIds[0];
            }
            // The literal 0 is an int, so this calls the private overload; with timer at -1 it
            // moves to step 0 and shows the first frame.
            advance(0);
        } else {
            setFrame((byte)0);
        }
    }

    public final boolean advance(short elapsed) {
        if (BitUtil.has(flags3,1)) {
            delay -=elapsed;
            // The overshoot becomes a credit against the next step: a delay of 5 with 8 elapsed
            // leaves -3, so the next delay is scale*xs[timer]-3. Only one step is taken per call.
            // The method returns true when no pattern is playing or the pattern has just ended.
            return delay<=0?advance(Math.abs(delay)):false;
        }
        return true;
    }

    private boolean advance(int elapsed) {
        if (++timer >= count) {
            // A repeats of -1 loops forever; otherwise each completed pass counts down, so 2 plays
            // two passes and then clears all three flag bits.
            if (repeats!=-1 && --repeats==0) {
                flags3 = BitUtil.clear(flags3, 1|2|4);
                return true;
            }
            timer=0;
        }
        setFrame(pattern.attributes[timer]);
        delay = (short) (scale * pattern.xs[timer] - elapsed);
       
        if (BitUtil.has(flags3,2)) {
            // ys is read one index ahead of timer, so at the start both ys[0] and ys[1] are added,
            // and ys needs attributes.length+1 entries; tileIds works the same way.
            dx+=pattern.ys[timer+1];
        }
       
        if (BitUtil.has(flags3,4)) {
            dy+=pattern.tileIds[timer+1];
        }
       
        return false;
    }

}
