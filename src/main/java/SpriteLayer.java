import javax.microedition.lcdui.Graphics;

public class SpriteLayer extends Sprite {
    protected AnimationPlayer[] pats;
    public Bounds viewport = new Bounds();
    protected int mask;


    public SpriteLayer(AnimationPlayer[] sprites, short x, short y, short width, short height, int mask) {
        super(x, y, width, height);
        this.pats = sprites;
        this.mask = mask;
        this.visible = true;
    }

    @Override
    public void paint(Graphics g) {
        int i;
        AnimationPlayer sprite;
        paintSelf(g);
        // Only sprites whose flags contain every bit of the mask are drawn. A mask of 0 draws all
        // sprites.
        int mask = this.mask;
        Bounds viewport = this.viewport;
        int minX = viewport.x;
        int minY = viewport.y;
        int maxX = minX + viewport.width;
        int maxY = minY + viewport.height;
        // A viewport x or y of -1 turns off both culling and the offset on that axis.
        boolean inViewX = minX != -1;
        boolean inViewY = minY != -1;
        int spriteCount = pats.length;
        for (i = 0; i < spriteCount; ++i) {
            sprite = pats[i];
            int spriteX = sprite.dx;
            int spriteY = sprite.dy;
            
            // Drawn when the state has every bit of the mask and the sprite is inside the viewport on
            // each axis that has one.
            if (BitUtil.has(sprite.state, mask) &&
                (!inViewX || IntUtil.isWithinEnd(spriteX, minX - sprite.width, maxX)) &&
                (!inViewY || IntUtil.isWithinEnd(spriteY, minY - sprite.height, maxY))) {
                
                // Relative to the viewport on an axis that has one, else as they are.
                int renderX = inViewX ? spriteX - minX : spriteX;
                // The value is still in position units. For example, spriteX 5120 with minX 1024
                // gives 4096, which draws at pixel 16.
                int renderY = inViewY ? spriteY - minY : spriteY;
                
                g.drawImage(sprite.image, renderX >> 8, renderY >> 8, 0);
            }
        }
        paintClip(g);
    }
}
