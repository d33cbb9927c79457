package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable whose default paint and update do nothing.
 */
public abstract class Sprite2 {
    public byte x;
    public byte y;
    public byte tileCol;
    public byte tileRow;
    public int frame;

    public void paint(final Graphics g) {
    }

    public void update(final int deltaTime) {
    }

    /**
     * True when the other sprite sits on an upper row, or on the same row in a column to the
     * left. The same row and column give false.
     */
    public boolean isBehind(final Sprite2 other) {
        return other.tileRow < this.tileRow || (other.tileRow == this.tileRow && other.tileCol < this.tileCol);
    }
}
