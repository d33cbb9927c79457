/*
 * Base for screen widgets: a position, a size, a flags byte whose bit 1 means visible and bit 2
 * selectable, a wider bits set changed through setFlag and hasFlag, and four anchor ids that name
 * neighbours for key navigation through getAnchor. readFrom fills a widget from a stream in a
 * fixed field order, then lets initState colour it by whether it has any anchor. The static fields
 * are shared by every widget, and the empty methods are hooks for subclasses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public short x;
    public short y;
    public int width;
    public int height;
    public int bits;
    public byte flags;
    public byte state;
    public Callback owner;
    public static Font font = GameStrings.baseFont;
    public int anchorLeft = -1;
    public int anchorRight = -1;
    public int anchorUp = -1;
    public int anchorDown = -1;
    public int color;
    public static int turn;
    public int slot;
    public int extra;
    public static int[] priceTable = new int[150];
    public static String text = "";
    public static int scrollOffset;

    /**
     * The flags argument goes into bits, not into the flags byte; width and height pass through
     * short, so 40000 becomes -25536.
     */
    public Widget(int width, int height, int flags, int extra) {
        this.width = (short) width;
        this.height = (short) height;
        this.bits = flags;
    }

    public int getSlot() {
        return slot;
    }

    public void update() {
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getState() {
        return state;
    }

    /**
     * A zero argument keeps the current value, so this never sets a size of 0; setPosition follows
     * the same rule, so a move to x or y of 0 leaves the old coordinate.
     */
    public void setSize(int width, int height) {
        if (width != 0) {
            this.width = (short) width;
        }
        if (height != 0) {
            this.height = (short) height;
        }
    }

    /**
     * Key codes are matched against keyCodeMap entries 2 to 5 for left, right, up and down; an
     * unmatched key or a missing neighbour gives -1.
     */
    public int getAnchor(int action) {
        int anchor = -1;
        if (action == GameStrings.keyCodeMap[2]) {
            anchor = anchorLeft;
        } else if (action == GameStrings.keyCodeMap[3]) {
            anchor = anchorRight;
        } else if (action == GameStrings.keyCodeMap[4]) {
            anchor = anchorUp;
        } else if (action == GameStrings.keyCodeMap[5]) {
            anchor = anchorDown;
        }
        return anchor;
    }

    public void setFlag(int flag, boolean mode) {
        if (mode) {
            bits |= flag;
        } else {
            bits &= ~flag;
        }
    }

    public boolean hasFlag(int flag) {
        return (bits & flag) != 0;
    }

    public void setPosition(int x, int y) {
        if (x != 0) {
            this.x = (short) x;
        }
        if (y != 0) {
            this.y = (short) y;
        }
    }

    public void setBounds(int x, int y, int color) {
        this.x = (short) x;
        this.y = (short) y;
        this.color = color;
    }

    public void paint(Graphics g) {
    }

    public void paintAt(int x, int y, int clock, int style) {
    }

    public void onHit() {
    }

    public int getCenterX() {
        return x + (width >> 1);
    }

    public int getCenterY() {
        return y + (height >> 1);
    }

    public boolean isVisible() {
        if ((flags & 1) != 0) {
            return true;
        }
        return false;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    /**
     * Making a widget selectable also sets bit 1 in bits, but clearing leaves bits unchanged.
     */
    public void setSelectable(boolean selectable) {
        if (selectable) {
            flags |= 2;
            bits |= 1;
        } else {
            flags &= ~2;
        }
    }

    public boolean isSelectable() {
        if ((flags & 2) != 0) {
            return true;
        }
        return false;
    }

    public void tick() {
    }

    public void setOwner(Callback callback) {
        owner = callback;
    }

    /**
     * The packed id holds a type and an id. For 200146004: type 2, id 146004, base 146000. An anchor
     * byte of 5 then becomes 146005.
     */
    public static int readFrom(Widget widget, int packedId, byte state, DataInputStream source) throws IOException {
        // Types other than 0, 2, 4 and 7 add no flag.
        int type = packedId / 100000000;
        switch (type) {
            case 0:
                widget.setFlag(33554432, true);
                break;
            case 2:
                widget.setFlag(134217728, true);
                break;
            case 4:
                widget.setFlag(2097152, true);
                break;
            case 7:
                widget.setFlag(6144, true);
                break;
        }
        int id = packedId % 100000000;
        int level = id / 1000;
        int base = level * 1000;
        // Four anchor bytes follow in left, right, up, down order; -1 leaves that anchor at -1.
        byte idx = source.readByte();
        if (idx != -1) {
            widget.anchorLeft = base + idx;
        }
        idx = source.readByte();
        if (idx != -1) {
            widget.anchorRight = base + idx;
        }
        idx = source.readByte();
        if (idx != -1) {
            widget.anchorUp = base + idx;
        }
        idx = source.readByte();
        if (idx != -1) {
            widget.anchorDown = base + idx;
        }
        short x = source.readShort();
        short y = source.readShort();
        short width = source.readShort();
        short height = source.readShort();
        int color = source.readInt();
        widget.extra = source.readInt();
        // Only a positive short is applied, so a value with the top bit set, read as negative,
        // adds nothing.
        int extraBits = source.readShort();
        if (extraBits > 0) {
            widget.setFlag(extraBits, true);
        }
        byte flags = source.readByte();
        // The remaining steps run in this order: initState sees the anchors just read and
        // overwrites the colour set by setBounds, and setSize, run after it, keeps the
        // constructor's size wherever the stream gives 0.
        widget.slot = id;
        widget.setState(state);
        widget.setBounds(x, y, color);
        widget.initState();
        widget.setSize(width, height);
        // Stream flag bits 8 and 4 only turn on visibility and bits flag 1; they never turn them
        // off.
        if ((flags & 8) != 0) {
            widget.setVisible(true);
        }
        if ((flags & 4) != 0) {
            widget.setFlag(1, true);
        }
        return type;
    }

    private void initState() {
        // A widget with no anchor whose slot differs from the static turn is coloured 16777215
        // (white); any other widget gets 16774091 and bits flag 1.
        if (anchorLeft == -1 && anchorRight == -1 && anchorUp == -1 && anchorDown == -1 && turn != slot) {
            color = 16777215;
        } else {
            color = 16774091;
            setFlag(1, true);
        }
    }

    public String getText() {
        return "";
    }

    /**
     * code / 1000 picks the table entry, and only its last four decimal digits are returned: code
     * 12345 reads entry 12, and an entry of 1234567 gives 4567. Codes of 150000 and more fall
     * outside the 150 entries.
     */
    public static int getPrice(int code) {
        int slot = code / 1000;
        int price = priceTable[slot] % 10000;
        return price;
    }

    /**
     * 1 gives 2, 2 gives 3, and every other level gives 0.
     */
    public static int nextLevel(int level) {
        if (level == 1) {
            return 2;
        } else if (level == 2) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Out of range when the top lies below the screen or the bottom lies above 0; y=-30 with
     * height 30 ends at 0, so it still counts as in range.
     */
    public static boolean isOutOfRange(int y, int height) {
        if (y > GameScreen.screenHeight) {
            return true;
        }
        if (y + height < 0) {
            return true;
        }
        return false;
    }

    public void afterLoad() {
    }

    public void onFocusChanged(boolean gained) {
    }

    public void reset() {
    }

    /**
     * The container's vertical scroll offset; style bit 0x10 pins the widget in place.
     */
    public int getOffset(int style) {
        if ((style & 0x10) != 0) {
            return 0;
        }
        return scrollOffset;
    }
}
