/**
 * Turns characters into font bytes by finding each char's position in charCodes and reading table
 * at that position; mapShort returns the position itself. encode writes one byte per character
 * into target, starting at index 0.
 */
public final class CharEncoder {

    private byte[] table;

    private byte[] mapping;

    private byte[] fallback;

    private short[] charCodes;

    public CharEncoder(short[] charCodes, byte[] table, byte[] mapping, byte[] fallback) {
        super();
        this.charCodes = charCodes;
        this.table = table;
        this.mapping = mapping;
        this.fallback = fallback;
    }

    public byte mapChar(char ch) {
        // A char missing from charCodes gives index -1, so the table read throws
        // ArrayIndexOutOfBoundsException.
        return table[Utils.indexOf(charCodes, (short)ch)];
    }

    public byte mapShort(char ch) {
        // A missing char yields (byte)-1.
        return (byte)Utils.indexOf(charCodes, (short)ch);
    }

    public byte[] getTable() {
        return table;
    }

    public static final void encode(String source, byte[] target, CharEncoder encoder) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            target[i] = encoder.mapChar(source.charAt(i));
        }
    }

}
