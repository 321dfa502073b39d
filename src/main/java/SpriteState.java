public class SpriteState {
    /**
     * Drawing shifts posX and posY right by 8, so 256 units make one pixel.
     */
    public int posX;
    public int posY;
    public int offsetY;
    public int offsetX;
    public int frameIndex;
    public int layerIndex;
    public int flags;
}
