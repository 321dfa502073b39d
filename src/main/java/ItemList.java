/*
 * Vertical text list, filled with strings from the owner's string table or with any objects. It is
 * painted from scrollStart in rows top pixels apart, centred vertically when all rows fit. paint
 * records the first item that did not fit, and any key other than FIRE then scrolls the list to
 * start there and reports ACT_SHOW. FIRE reports ACT_HIDE. reset picks the string field and
 * empties the list, so it precedes appending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemList extends Sprite implements Handler {

    private byte size;

    private int top;

    private short fieldId;

    private int selected;

    private int scrollStart;

    private final TextRenderer font;

    private final Object[] items;

    private final GameMidlet owner;

    public ItemList(GameMidlet owner, byte size, TextRenderer font, int offset, boolean dirty) {
        super();
        this.owner = owner;
        this.font = font;
        items = new Object[size];
        this.dirty = dirty;
        // Row pitch: the given spacing plus one text cell.
        top = offset + font.cellHeight;
    }

    public void paint(Graphics graphics) {
        int t = bounds.y;
        int maxY = t + bounds.height - font.cellHeight;
        // Centring uses the total item count: a height of 100 with 3 rows of pitch 12 starts 32
        // pixels down, and lists taller than the box start at the top.
        int y = t + Math.max(0, (bounds.height - size * top) >> 1);
        int j = scrollStart;
        // Drawing stops at the first null slot, at the end of the list, or once the next row would
        // pass the bottom.
        while(j < size && y <= maxY && items[j] !=null) {
            Object item = items[j];
            if (item!=null) {
                font.drawText(item,0,-1,graphics,bounds.x,y,bounds.width);
            }
            y += top;
            j++;
        }
        // If everything from scrollStart was drawn, the next page wraps to item 0; with 10 items
        // and rows 0 to 5 visible, the next page starts at item 6.
        selected = (j < size)?j:0;
        updateVisibility();
    }

    public void reset(short fieldId) {
        this.fieldId = fieldId;
        Utils.fillObjects(items,0,items.length,null);
        size = 0;
        scrollStart = 0;
    }

    public void appendItem(short state) {
        // -1 adds an empty string, giving a blank row.
        add(state!=-1?owner.getString(fieldId,state):"");
    }

    public void appendItem(short[] states) {
        for (int i=0; i < states.length; i++) {
            appendItem(states[i]);
        }
    }

    public void add(Object item) {
        // items has the capacity given at construction, so adding past it throws
        // ArrayIndexOutOfBoundsException.
        items[size++] = item;
    }

    public Object handle(Object source, int type, int index) {
        if (type == Handler.KEY_PRESSED) {
            int act = owner.gameAction(index);
            if (act == Canvas.FIRE) {
                owner.handle(this,Handler.ACT_HIDE,0);
            } else {
                if (selected!=-1) {
                    scrollStart = selected;
                    visible = true;
                    owner.handle(this,Handler.ACT_SHOW,0);
                }
            }
        }
        return null;
    }

}
