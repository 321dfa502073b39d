public class SpriteState {
    /**
     * Drawing shifts dx and dy right by 8, so 256 units make one pixel.
     */
    public int dx;
    public int dy;
    public int height;
    public int width;
    public int kind;
    public int oldState;
    public int state;
}
