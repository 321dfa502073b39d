class TileMap {
    byte[][] rows;
    byte[][] columns;
    int headerFlags;
    byte fillValue;
    short[] rowIndices;
    short[] columnIndices;

    TileMap(FrameData fd, int numRows, int numCols) {
        this.rowIndices = new short[numRows];
        this.columnIndices = new short[numCols];
        this.rows = new byte[numRows][];
        this.columns = new byte[numCols][];
        
        // Extrai metadados do header (primeira linha)
        byte[] header = fd.byteGrid[0];
        // The byte is sign-extended, so header values of 0x80 and above become negative flags.
        this.fillValue = header[0];
        this.headerFlags = header[1];
        
        // Extrai índices das linhas e colunas (primeiras duas linhas de short)
        this.rowIndices = fd.shortGrid[0];
        // These replace the arrays created above, so their lengths follow the data rather than
        // numRows or numCols.
        this.columnIndices = fd.shortGrid[1];
        
        // Copia dados das linhas horizontais (começa na segunda posição)
        System.arraycopy(fd.byteGrid, 1, this.rows, 0, numRows);
        
        // Copia dados das colunas verticais (após as linhas)
        System.arraycopy(fd.byteGrid, numRows + 1, this.columns, 0, numCols);
    }
}
