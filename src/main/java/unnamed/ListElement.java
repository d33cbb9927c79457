/*
 * A widget that lays child widgets out in a grid and keeps a selected row and a first visible row,
 * both counted in rows rather than cells. readFrom builds the panel from a stream and setItem
 * fills cells, sizing widgets that have no size of their own. handleKey and select move the
 * selection, scroll it into view and report to the owner. paint then draws only the cells of the
 * visible rows, clipped to the panel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A panel of cells, each holding a widget. Cell n sits in column n % columns of row n / columns;
 * the rows scroll, and up and down select a row while the panel has focus.
 */
public class ListElement extends Widget {

    /**
     * Its length is the column count, and an entry of 0 means an equal share of the width; the
     * length is at least 1, so dividing by it is safe.
     */
    private int[] cellWidths = { 0 };
    private int rowHeight = 14;
    private Vector items = new Vector();
    private Vector data = new Vector();
    private int selected;
    private int top;

    public ListElement(int width, int height) {
        super(width, height, 0, -1);
        state = 12;
    }

    /**
     * After the widget header: byte column count, a short width per column (0 = an equal share),
     * short row height.
     */
    public static Widget readFrom(int id, byte type, DataInputStream in) throws IOException {
        ListElement panel = new ListElement(0, 0);
        Widget.readFrom(panel, id, type, in);
        int count = in.readByte();
        // A count of 0 or less still gives one column whose width of 0 takes the whole panel
        // width.
        panel.cellWidths = new int[count > 0 ? count : 1];
        for (int i = 0; i < count; i++) {
            panel.cellWidths[i] = in.readShort();
        }
        panel.rowHeight = in.readShort();
        // A row height of 0 or less falls back to the font height, so height / rowHeight in select
        // and paint never divides by zero.
        if (panel.rowHeight <= 0) {
            panel.rowHeight = GameStrings.fontHeight;
        }
        return panel;
    }

    public int getColumns() {
        return cellWidths.length;
    }

    public int getCellWidth(int cell) {
        int w = cellWidths[cell % cellWidths.length];
        // For example, a width of 120 with three columns gives an entry of 0 a width of 40.
        return w > 0 ? w : width / cellWidths.length;
    }

    private int getRows() {
        // This is a ceiling division, so 7 items in 3 columns make 3 rows.
        return (items.size() + cellWidths.length - 1) / cellWidths.length;
    }

    public Vector getData() {
        return data;
    }

    public void clear() {
        items.removeAllElements();
        selected = 0;
        top = 0;
    }

    /**
     * A widget without a size of its own takes the cell's width and the row height.
     */
    public void setItem(Widget item, int cell) {
        // Padding with nulls lets a cell past the end be set; paint skips the null cells.
        while (items.size() <= cell) {
            items.addElement(null);
        }
        if (item.width <= 0) {
            item.width = getCellWidth(cell);
        }
        if (item.height <= 0) {
            item.height = rowHeight;
        }
        // Cell widgets share the panel's owner, so their events reach the same owner.
        item.setOwner(owner);
        item.setVisible(true);
        items.setElementAt(item, cell);
    }

    public Widget getItem(int cell) {
        if (cell < 0 || cell >= items.size()) {
            return null;
        }
        return (Widget) items.elementAt(cell);
    }

    public Widget getSelectedItem() {
        // Returns the first cell of the selected row.
        return getItem(selected * cellWidths.length);
    }

    /**
     * Sets the panel's height; its cells of the given widget type stretch to the bottom.
     */
    public void setHeight(int height, int type) {
        this.height = height;
        for (int i = 0; i < items.size(); i++) {
            Widget item = (Widget) items.elementAt(i);
            if (item != null && item.getState() == type) {
                // The cell stretches from its row to the panel bottom; with rowHeight 14 and top
                // 0, a cell in row 2 gets height - 28.
                item.height = height - (i / cellWidths.length - top) * rowHeight;
            }
        }
    }

    public void select(int row) {
        // An out-of-range row is ignored, so an empty panel never changes its selection and the
        // ends are not passed.
        if (row < 0 || row >= getRows()) {
            return;
        }
        selected = row;
        // Scrolls just enough to show the row; with 3 visible rows and top 0, selecting row 5 sets
        // top to 3.
        int visible = Math.max(1, height / rowHeight);
        if (selected < top) {
            top = selected;
        } else if (selected >= top + visible) {
            top = selected - visible + 1;
        }
        if (owner != null) {
            owner.onEvent(2, this);
        }
    }

    /**
     * Up and down leave the panel only from its first and last row.
     */
    public int getAnchor(int action) {
        // Returning -1 keeps focus inside the panel; only the edge rows let the superclass choose.
        if (action == GameStrings.keyCodeMap[4] && selected > 0) {
            return -1;
        }
        if (action == GameStrings.keyCodeMap[5] && selected < getRows() - 1) {
            return -1;
        }
        return super.getAnchor(action);
    }

    public void handleKey(int key, int code, int pointerX, int pointerY) {
        if (code == GameStrings.keyCodeMap[4]) {
            select(selected - 1);
        } else if (code == GameStrings.keyCodeMap[5]) {
            select(selected + 1);
        } else if ((code == GameStrings.keyCodeMap[6] || code == GameStrings.keyCodeMap[1]) && owner != null) {
            owner.onEvent(3, this);
        }
    }

    public void paint(Graphics g) {
        int offset = 0;
        // Unless flag 16 is set, a ScrollPanel owner's scroll offset shifts the panel upward.
        if (!hasFlag(16) && owner instanceof ScrollPanel) {
            offset = ((ScrollPanel) owner).getScrollOffset();
        }
        if (isOutOfRange(y - offset, height)) {
            return;
        }
        int columns = cellWidths.length;
        int visible = Math.max(1, height / rowHeight);
        // The highlight is drawn only when there is more than one row.
        if (isSelectable() && getRows() > 1) {
            GraphicsUtil.fillColorRect(g, x, y - offset + (selected - top) * rowHeight, width, rowHeight,
                    GameStrings.textColor);
        }
        // Covers only the cells from top * columns up to the end of the last visible row.
        for (int i = top * columns; i < items.size() && i < (top + visible) * columns; i++) {
            Widget item = (Widget) items.elementAt(i);
            if (item == null) {
                continue;
            }
            int cellX = x;
            // A cell's x position is the sum of the widths of the columns before it.
            for (int c = 0; c < i % columns; c++) {
                cellX += getCellWidth(c);
            }
            item.x = (short) cellX;
            item.y = (short) (y + (i / columns - top) * rowHeight);
            g.setClip(x, y - offset, width, height);
            item.paint(g);
        }
        GraphicsUtil.resetClip(g);
    }
}
