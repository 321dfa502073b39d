/*
 * A character-entry widget with charCount slots, each showing a glyph picked from the renderer's
 * char map table. Up/right and down/left cycle the glyph in the current slot, and FIRE moves to
 * the next slot. paint draws a black band, a highlight image over the current slot and the slot
 * glyphs. Every handled key is reported back through game.handle, with value 1 once the last slot
 * is confirmed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharPicker extends Sprite implements Handler {
	private GameMidlet game;
	private TextRenderer cellTypes;
	public int charCount;
	private int x;
	private int y;
	private Image image;
	private Bounds viewport = new Bounds();
	private int index;
	private int cellWidth;
	/**
	 * charSet is the glyph table; selectedIndexes keeps each slot's position in it, while
	 * displayChars keeps the glyph actually drawn.
	 */
	private byte[] charSet;
	private int charSetLength;
	private byte[] selectedIndexes;
	public byte[] displayChars;
	private int scrollOffset;
	private int cellSpacing;
	private int doubleSpacing;
	private int halfSpacing;

	public CharPicker(GameMidlet game, TextRenderer stringTypes, int charCount,
			int x, int y, Image img, Bounds clip) {
		this.game = game;
		cellTypes = stringTypes;
		this.charCount = charCount;
		this.x = x;
		this.y = y;
		image = img;
		viewport.copyFrom(clip);
		// Total pixel width of all slots; for example, 8-pixel cells and charCount 3 give 24.
		cellWidth = stringTypes.cellWidth * charCount;
		cellSpacing = stringTypes.cellHeight;
		halfSpacing = cellSpacing >> 1;
		doubleSpacing = cellSpacing << 1;
		charSet = stringTypes.charMap.getTable();
		charSetLength = charSet.length;
		selectedIndexes = new byte[charCount];
		displayChars = new byte[charCount];
		// Minus binds tighter than shift, so this is (clip.height - cellHeight) / 2, the vertical
		// offset that centres the highlight image on the text row.
		scrollOffset = clip.height - stringTypes.cellHeight >> 1;
		reset();
	}

	public void reset() {
		Utils.fillBytes(displayChars, 0, displayChars.length,
				cellTypes.charMap.mapChar('-'));
		Utils.fillBytes(selectedIndexes, 0, selectedIndexes.length,
				cellTypes.charMap.mapShort('-'));
		index = 0;
	}

	public void paint(Graphics g) {
		paintSelf(g);
		g.setColor(0);
		g.fillRect(x - halfSpacing, y - halfSpacing, cellWidth + cellSpacing,
				doubleSpacing);
		// The highlight moves one cell width per slot, so it sits over the slot being edited.
		Utils.drawImageClipped(g, image, viewport, x + index
				* cellTypes.cellWidth, y - scrollOffset, super.clip);
		cellTypes.drawText(displayChars, 0, charCount, g, x, y, cellWidth);
		paintClip(g);
	}

	private void cycleChar(boolean forward) {
		int offset = forward ? 1 : -1;
		int index = wrapIndex(Utils.toUnsigned(selectedIndexes[this.index])
				+ offset);
		// A table entry holding -1 is stepped over once in the direction of travel.
		if (charSet[index] == -1)
			index += offset;
		index = wrapIndex(index);
		selectedIndexes[this.index] = (byte) index;
		displayChars[this.index] = charSet[index];
	}

	/**
	 * Wraps by a single step only: -1 becomes the last entry and charSetLength becomes 0, which is
	 * enough because cycleChar moves at most one past either end before wrapping.
	 */
	private int wrapIndex(int index) {
		if (index < 0)
			index = charSetLength - 1;
		else if (index >= charSetLength)
			index = 0;
		return index;
	}

	public Object handle(Object item, int event, int value) {
		if (event == Handler.KEY_PRESSED) {
			int i = 0;
			switch (game.gameAction(value)) {
			case Canvas.UP:
			case Canvas.RIGHT:
				if (index < charCount)
					cycleChar(true);
				break;
			case Canvas.DOWN:
			case Canvas.LEFT:
				if (index < charCount)
					cycleChar(false);
				break;
			case Canvas.FIRE:
				// Example with charCount 3: the third FIRE moves index from 2 to 3 and sets i to
				// 1; from then on the cycle keys no longer change any slot.
				if (index <= charCount)
					index++;
				if (index == charCount)
					i = 1;
				break;
			default:
				return null;
			}
			// Cycle keys are reported too, with value 0, meaning entry is still in progress.
			game.handle(this, i, 0);
		}
		return null;
	}
}
