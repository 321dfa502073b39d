/*
 * Draws text from a bitmap font laid out as a grid of fixed cells. Each glyph code picks column
 * code % columns and row code / columns; drawing clips to one cell and offsets the whole image so
 * only that glyph shows. Text can be a byte array of glyph codes, a char array or any object's
 * toString, with chars mapped through the CharEncoder, and the caller's clip is saved and restored
 * around drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    private Image image;
    public int cellWidth;
    public int cellHeight;
    public final CharEncoder charMap;
    protected int columns;
    private Bounds bounds = new Bounds();
    private int rowStride;

    public TextRenderer(Image img, int cellWidth, int cellHeight,
                        int gap, CharEncoder cf) {
        // Example: a 128-pixel-wide image with 8-pixel cells gives 16 columns; leftover pixels are
        // ignored.
        this(cellWidth, cellHeight, gap, img.getWidth() / cellWidth, cf);
        image = img;
    }

    protected TextRenderer(int cellWidth, int cellHeight, int gap,
                           int info2, CharEncoder cf) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // Rows are gap pixels apart vertically, while columns have no gap.
        rowStride = cellHeight + gap;
        columns = info2;
        charMap = cf;
    }

    public void drawText(Object text, int offset, int length,
                         Graphics g, int x, int y, int w) {
        Utils.saveClip(g, bounds);
        int penX = x;
        byte[] rawBytes = text instanceof byte[] ? (byte[]) text : null;
        char[] rawChars = (rawBytes == null && text instanceof char[])
                ? (char[]) text : null;
        String stringContent = (rawBytes == null && rawChars == null)
                ? text.toString() : null;
        int charCount = length;
        // A length of -1 draws the whole text.
        if (charCount == -1)
            charCount = textLength(rawBytes, rawChars, stringContent);
        int endOffset = offset + charCount;
        for (int idx = offset; idx < endOffset; ++idx) {
            short symbol = glyphAt(idx, rawBytes, rawChars, stringContent);
            if (idx != offset || symbol != -1) {
                // Byte codes are signed, so adding 256 maps -128..-1 to 128..255.
                if (symbol < 0)
                    symbol += 256;
                // Example: code 37 with 16 columns, 8x8 cells and gap 2 is column 5 and row 2, so
                // wj is 40 and wk is 20.
                int wj = cellWidth * (symbol % columns);
                int wk = rowStride * (symbol / columns);
                g.setClip(penX, y, cellWidth, cellHeight);
                g.drawImage(image, penX - wj, y - wk, Graphics.TOP | Graphics.LEFT);
                penX += cellWidth;
            } else
                // a leading -1 glyph centres the text within w
                penX += w - (charCount - 1) * cellWidth >> 1;
        }
        Utils.restoreClip(g, bounds);
    }

    public final short glyphAt(int offset, byte[] byteSource,
                               char[] charSource, String stringSource) {
        // Sources are tried in order: bytes, then chars, then the string. Short.MAX_VALUE marks
        // "not yet found", and the string path needs stringSource non-null.
        short code = byteSource != null ? (short) byteSource[offset]
                : Short.MAX_VALUE;
        if (code == Short.MAX_VALUE && charSource != null)
            code = charMap.mapChar(charSource[offset]);
        if (code == Short.MAX_VALUE)
            code = charMap.mapChar(stringSource.charAt(offset));
        return code;
    }

    public static int textLength(byte[] bytes, char[] chars, String str) {
        // Uses the same source precedence as glyphAt, so the length matches the text actually
        // drawn.
        int length = bytes != null ? bytes.length : -1;
        if (length == -1 && chars != null)
            length = chars.length;
        if (length == -1)
            length = str.length();
        return length;
    }
}
