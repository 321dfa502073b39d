/**
 * Holds a kind tag plus public byte, short, int or string grids, with no behaviour of its own.
 */
public final class FrameData {

    public byte kind;

    public byte[][] byteGrid;

    public short[][] shortGrid;

    public int[][] intGrid;

    public String[][] stringGrid;

    public FrameData() {
        super();
    }

}
