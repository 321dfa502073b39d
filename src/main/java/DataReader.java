/*
 * Decodes a big-endian binary resource format. Arrays are prefixed by a signed 16-bit count and
 * strings by a 16-bit byte length. readConfig builds a FrameData block of string, byte, short and
 * int arrays from a tagged sequence, where each entry is either stored inline or taken by index
 * from a base block read earlier. The string decoder shares one static buffer across calls.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader {
    /**
     * Scratch buffer for readStrings; it is replaced by a larger one when a string is longer, and
     * it never shrinks.
     */
    private static byte[] buffer = new byte[50];

    public static int readLength(DataInputStream in) throws IOException {
        // readShort is signed, so stored lengths must stay within 0 to 32767; larger values read
        // back as negative.
        return in.readShort();
    }

    public static final byte[] readBytes(DataInputStream in, byte[] out)
            throws IOException {
        return readBytes(in, out, 0, readLength(in));
    }

    /**
     * A supplied out array must have room for offset + length bytes; readFully blocks until all of
     * them arrive or throws EOFException.
     */
    public static final byte[] readBytes(DataInputStream in, byte[] out,
                                         int offset, int length)
            throws IOException {
        if (out == null)
            out = new byte[length];
        in.readFully(out, offset, length);
        return out;
    }

    public static final short[] readShorts(DataInputStream in, short[] out)
            throws IOException {
        int n = readLength(in);
        // A supplied array must hold at least n entries; any entries past n are left untouched.
        if (out == null)
            out = new short[n];
        for (int i = 0; i < n; i++)
            out[i] = in.readShort();
        return out;
    }

    public static final int[] readInts(DataInputStream in, int[] out)
            throws IOException {
        int n = readLength(in);
        if (out == null)
            out = new int[n];
        for (int i = 0; i < n; i++)
            out[i] = in.readInt();
        return out;
    }

    public static final String[] readStrings(DataInputStream in, String[] out,
                                             String encoding) throws IOException {
        int n = readLength(in);
        if (out == null)
            out = new String[n];
        for (int i = 0; i < n; i++) {
            int k = readLength(in);
            if (k > buffer.length)
                buffer = new byte[k];
            for (int j = 0; j < k; j++)
                buffer[j] = in.readByte();
            // Decodes with the named charset; an unsupported name throws
            // UnsupportedEncodingException.
            out[i] = new String(buffer, 0, k, encoding);
        }
        return out;
    }

    public static final FrameData readConfig(DataInputStream in,
                                             int expectedSector, FrameData base, String encoding)
            throws IOException {
        // Layout is one sector byte, four counts (strings, bytes, shorts, ints), then that many
        // tagged entries in any order. A mismatched sector throws the shared GameMidlet.error.
        byte sector = in.readByte();
        if (sector != expectedSector) {
            GameMidlet.error.setMessage("Config block mismatch: " + sector);
            throw GameMidlet.error;
        }
        short stringCount = in.readShort();
        short byteCount = in.readShort();
        short shortCount = in.readShort();
        short intCount = in.readShort();
        int totalArrays = stringCount + byteCount + shortCount + intCount;
        FrameData sd = new FrameData();
        // With no base, reference tags resolve against the block being built, so they may only
        // point at entries of that kind already read.
        if (base == null)
            base = sd;
        sd.kind = (byte) expectedSector;
        if (stringCount > 0)
            sd.stringGrid = new String[stringCount][];
        if (byteCount > 0)
            sd.byteGrid = new byte[byteCount][];
        if (shortCount > 0)
            sd.shortGrid = new short[shortCount][];
        if (intCount > 0)
            sd.intGrid = new int[intCount][];
        // Per-kind fill cursors; the number of tags of each kind must match the header counts,
        // otherwise the grid index overruns.
        short nextString = 0;
        short nextByte = 0;
        short nextShort = 0;
        short nextInt = 0;
        // types 0-3 carry data inline, types 4-7 reference arrays of the base block
        while (totalArrays-- > 0) {
            switch (in.readByte()) {
                case 0:
                    sd.stringGrid[nextString++] = readStrings(in, null, encoding);
                    break;
                case 1:
                    sd.byteGrid[nextByte++] = readBytes(in, (byte[]) null);
                    break;
                case 2:
                    sd.shortGrid[nextShort++] = readShorts(in, (short[]) null);
                    break;
                case 3:
                    sd.intGrid[nextInt++] = readInts(in, (int[]) null);
                    break;
                case 4:
                    // Reference tags store the same array object rather than a copy, so both
                    // blocks see any later change to it.
                    sd.stringGrid[nextString++] = base.stringGrid[in.readShort()];
                    break;
                case 5:
                    sd.byteGrid[nextByte++] = base.byteGrid[in.readShort()];
                    break;
                case 6:
                    short shortIndex = in.readShort();
                    sd.shortGrid[nextShort++] = base.shortGrid[shortIndex];
                    break;
                case 7:
                    sd.intGrid[nextInt++] = base.intGrid[in.readShort()];
                    // Any other tag byte reads no payload but still uses up one of totalArrays.
                    break;
            }
        }
        return sd;
    }
}
