class TileMap {
    byte[][] vehicleRows;
    byte[][] logRows;
    int flags;
    byte timeLimit;
    short[] vehicleSpeeds;
    short[] logSpeeds;

    TileMap(FrameData fd, int numRows, int numCols) {
        this.vehicleSpeeds = new short[numRows];
        this.logSpeeds = new short[numCols];
        this.vehicleRows = new byte[numRows][];
        this.logRows = new byte[numCols][];
        
        // The header is the first byte row.
        byte[] header = fd.byteGrid[0];
        // The byte is sign-extended, so header values of 0x80 and above become negative flags.
        this.timeLimit = header[0];
        this.flags = header[1];
        
        // The lane speeds are the first two short rows.
        this.vehicleSpeeds = fd.shortGrid[0];
        // These replace the arrays created above, so their lengths follow the data rather than
        // numRows or numCols.
        this.logSpeeds = fd.shortGrid[1];
        
        // The vehicle rows follow the header.
        System.arraycopy(fd.byteGrid, 1, this.vehicleRows, 0, numRows);
        
        // The log rows follow the vehicle rows.
        System.arraycopy(fd.byteGrid, numRows + 1, this.logRows, 0, numCols);
    }
}
