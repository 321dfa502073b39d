/*
 * Builds small config blocks by hand and reads them with DataReader.readConfig, checking that
 * inline arrays land in the grid of their kind, that referenced arrays are the base's own objects,
 * and that a block for another sector is refused with the shared error. It also checks how
 * CharEncoder maps characters to glyph numbers through a code table and a parallel glyph table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataReaderTest {
    /** A block header: sector, then the string, byte, short and int array counts. */
    static DataOutputStream block(ByteArrayOutputStream bytes, int sector, int... counts) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(sector);
        for (int count : counts)
            out.writeShort(count);
        // Returns the stream so the test can append the tagged arrays right after the header.
        return out;
    }

    static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void inlineArraysOfEachKind() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One array of each kind, so each grid holds exactly its index 0.
        DataOutputStream out = block(bytes, 1, 1, 1, 1, 1);
        out.writeByte(3); // ints first: each kind fills its own grid in order
        out.writeShort(1);
        out.writeInt(-7);
        // A string array of two entries: "AB" with length 2, then an empty string written as
        // length 0.
        out.writeByte(0);
        out.writeShort(2);
        out.writeShort(2);
        out.writeBytes("AB");
        out.writeShort(0);
        out.writeByte(1);
        out.writeShort(2);
        out.write(new byte[] {5, -1});
        out.writeByte(2);
        out.writeShort(1);
        out.writeShort(-300);
        FrameData data = DataReader.readConfig(in(bytes), 1, null, "ISO-8859-1");
        assertArrayEquals(new String[] {"AB", ""}, data.stringGrid[0]);
        assertArrayEquals(new byte[] {5, -1}, data.byteGrid[0]);
        assertArrayEquals(new short[] {-300}, data.shortGrid[0]);
        assertArrayEquals(new int[] {-7}, data.intGrid[0]);
        assertEquals(1, data.kind);
    }

    @Test
    public void referencedArraysComeFromTheBaseAndEmptyKindsStayNull() throws IOException {
        FrameData base = new FrameData();
        base.byteGrid = new byte[][] {{1}, {2}};
        base.shortGrid = new short[][] {{3}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = block(bytes, 3, 0, 1, 1, 0);
        // Tags 5 and 6 carry only an index into the base's byte and short grids, four above the
        // inline tags 1 and 2; here byte array 1 and short array 0.
        out.writeByte(5);
        out.writeShort(1);
        out.writeByte(6);
        out.writeShort(0);
        FrameData data = DataReader.readConfig(in(bytes), 3, base, "ISO-8859-1");
        assertSame(base.byteGrid[1], data.byteGrid[0]);
        assertSame(base.shortGrid[0], data.shortGrid[0]);
        // A kind whose count is zero gets no grid at all, not an empty one.
        assertNull(data.stringGrid);
        assertNull(data.intGrid);
    }

    @Test
    public void aBlockOfAnotherSectorIsRefused() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The header names sector 2 while the reader expects 3; with all counts zero the header
        // alone is the block.
        block(bytes, 2, 0, 0, 0, 0);
        try {
            DataReader.readConfig(in(bytes), 3, null, "ISO-8859-1");
            fail();
        } catch (AppException e) {
            // The thrown exception is the one GameMidlet.error instance, hence assertSame.
            assertSame(GameMidlet.error, e);
            assertEquals("Config block mismatch: 2", e.getMessage());
        }
    }

    @Test
    public void charactersMapThroughTheGlyphTable() {
        // Codes and glyphs run in parallel: 'B' sits at index 2 of the codes, so it maps to glyph
        // 9, and '^' maps to -1 as in GameData's glyph table.
        CharEncoder map = new CharEncoder(new short[] {'^', 'A', 'B'}, new byte[] {-1, 0, 9}, null, null);
        assertEquals(9, map.mapChar('B'));
        // mapShort reports a missing code as -1, while mapChar on the same character indexes past
        // the glyphs and throws.
        assertEquals(-1, map.mapShort('C'));
        byte[] text = new byte[3];
        CharEncoder.encode("^BA", text, map);
        assertArrayEquals(new byte[] {-1, 9, 0}, text);
        try {
            map.mapChar('C');
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            // a character missing from the codes has no glyph
        }
    }
}
