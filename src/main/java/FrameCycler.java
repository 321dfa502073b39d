/*
 * Option selector widget. Each row of frames is one option: element 0 holds that row's current
 * sub-index and the remaining elements are string ids, looked up in the owner's string table under
 * this widget's index. LEFT and RIGHT change the option and report ACT_HIDE to the owner, FIRE
 * reports ACT_SHOW, and any other key is ignored. paint draws the chosen string centred
 * horizontally.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FrameCycler extends Sprite implements Handler {

    public final short[][] frames;

    private final TextRenderer font;

    private int current;

    private final GameMidlet owner;

    private final int index;

    private byte[] buffer = new byte[20];

    public FrameCycler(GameMidlet owner, int index, short[][] frames, TextRenderer font, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.owner = owner;
        this.index = index;
        this.frames = frames;
        this.font = font;
    }

    public final void advanceFrame() {
        // The counter stays in 0..length-2, so frameIndex+1 always lands on a string id; for a row
        // of length 4 it goes 0, 1, 2 and wraps back to 0.
        if (++frames[current][0] == frames[current].length-1) {
            frames[current][0]=0;
        }
    }

    public final void next() {
        if (++current>frames.length-1) {
            current = 0;
        }
    }

    public final int getIndex() {
        return current;
    }

    public final void previous() {
        if (--current<0) {
            current = frames.length-1;
        }
    }

    public void paint(Graphics graphics) {
        paintSelf(graphics);
        short[] sf = frames[current];
        int frameIndex = sf[0];
        // The +1 skips element 0, which is the counter and not an id.
        String text = owner.getString(index,sf[frameIndex+1]);
        // Centres on fixed-width cells: for a width of 100 and 5 chars of 8 pixels, the text
        // starts at bounds.x+30.
        int l = ((bounds.x+((bounds.width-(text.length() * font.cellWidth))>>1)));
        // Text is encoded into the 20-byte buffer, so option strings must be at most 20
        // characters.
        CharEncoder.encode(text,buffer,font.charMap);
        font.drawText(buffer,0,(byte)text.length(),graphics,l,bounds.y,bounds.width);
        paintClip(graphics);
        updateVisibility();
    }
   
    public Object handle(Object source, int type, int param) {
        if (type == Handler.KEY_PRESSED) {
            int key = owner.gameAction(param);
            int code=Handler.ACT_HIDE;
            switch(key) {
                case Canvas.RIGHT:
                    next();
                    break;
               
                case Canvas.LEFT:
                    previous();
                    break;
               
                case Canvas.FIRE:
                    code=Handler.ACT_SHOW;
                    break;
               
                default:
                    return null;
            }
            owner.handle(this, code, 0);
        }
        return null;
    }

    public void reset() {
        current = 0;
    }

}
