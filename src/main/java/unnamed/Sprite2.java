package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable whose default paint and update do nothing.
 */
public abstract class Sprite2 {
    public byte x;
    public byte y;
    public byte priority;
    public byte layer;
    public int frame;

    public void paint(final Graphics g) {
    }

    public void update(final int deltaTime) {
    }

    /**
     * True when the other sprite sits on a lower layer, or on the same layer with a lower
     * priority. Equal layer and priority give false.
     */
    public boolean isBehind(final Sprite2 other) {
        return other.layer < this.layer || (other.layer == this.layer && other.priority < this.priority);
    }
}
