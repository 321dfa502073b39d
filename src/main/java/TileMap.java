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
        
        // Extrai metadados do header (primeira linha)
        byte[] header = fd.byteGrid[0];
        // The byte is sign-extended, so header values of 0x80 and above become negative flags.
        this.timeLimit = header[0];
        this.flags = header[1];
        
        // Extrai índices das linhas e colunas (primeiras duas linhas de short)
        this.vehicleSpeeds = fd.shortGrid[0];
        // These replace the arrays created above, so their lengths follow the data rather than
        // numRows or numCols.
        this.logSpeeds = fd.shortGrid[1];
        
        // Copia dados das linhas horizontais (começa na segunda posição)
        System.arraycopy(fd.byteGrid, 1, this.vehicleRows, 0, numRows);
        
        // Copia dados das colunas verticais (após as linhas)
        System.arraycopy(fd.byteGrid, numRows + 1, this.logRows, 0, numCols);
    }
}
