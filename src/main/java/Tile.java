/*
 * Builds tiles from a config record: each short row of the loaded frame data holds four references
 * that the midlet resolves into one tile's attribute bytes, x and y coordinates and tile ids.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Tile {
    public byte[] attributes;
    public short[] xs;
    public short[] ys;
    public short[] tileIds;

    public static Tile[] loadTiles(GameMidlet midlet, DataInputStream input, byte configType, String name) throws IOException {
        FrameData frameData = DataReader.readConfig(input, configType, midlet.configData, name);
        int tileCount = frameData.shortGrid.length;
        Tile[] tiles = new Tile[tileCount];
        for (int i = 0; i < tileCount; ++i) {
            // Only the first four entries of a row are read; a shorter row throws.
            short[] refs = frameData.shortGrid[i];
            Tile tile = new Tile();
            tile.attributes = midlet.getByteArray(refs[0]);
            tile.xs = midlet.getShortArray(refs[1]);
            tile.ys = midlet.getShortArray(refs[2]);
            tile.tileIds = midlet.getShortArray(refs[3]);
            tiles[i] = tile;
        }
        return tiles;
    }
}
