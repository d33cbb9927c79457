package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen: a container of widgets read from a .ui file. The key is the screen id times 1000 and
 * focusId is the id of the focused widget (-1 for none). Widgets report to the scene (their
 * owner), and the scene passes their events on to handler, unless that is the scene itself.
 */
public class Scene extends Widget implements Callback, ScrollPanel {

    /**
     * Header flag bit tested in paint.
     */
    public static final int PANEL = 0x1000;
    public int key;
    public short offsetX;
    public short offsetY;
    public Callback handler;
    public int[] entryIds;
    public int focusId = -1;
    public String title;
    private int firstFocus = -1;
    private int scrollY;
    private Vector widgets = new Vector();
    /**
     * Grows on demand in setValueAt; onRemove starts again with 12 empty slots.
     */
    private Object[] values = new Object[12];

    public Scene(int width, int height, int flags, int extra) {
        super(width, height, flags, extra);
        // While handler is the scene itself, the relay methods drop every event.
        handler = this;
    }

    /**
     * The screen header: int key, short x, y, offsetX, offsetY, width, height (0 = the screen's),
     * int flags (0x200000 stretches bottom-anchored elements), int first focused id (-1 = the
     * first focusable widget), UTF title ("" = none).
     */
    public static Scene readFrom(Scene scene, DataInputStream in) throws IOException {
        scene.key = in.readInt();
        scene.x = in.readShort();
        scene.y = in.readShort();
        scene.offsetX = in.readShort();
        scene.offsetY = in.readShort();
        scene.width = in.readShort();
        scene.height = in.readShort();
        // A width or height of 0 or less takes the screen's.
        if (scene.width <= 0) {
            scene.width = GameScreen.screenWidth;
        }
        if (scene.height <= 0) {
            scene.height = GameScreen.screenHeight;
        }
        scene.bits = in.readInt();
        scene.firstFocus = in.readInt();
        String text = in.readUTF();
        // An empty title is kept as null, so paint draws no title bar.
        scene.title = text.length() > 0 ? text : null;
        return scene;
    }

    public int getKey() {
        return key;
    }

    public void addWidget(Widget widget) {
        widget.setOwner(this);
        widgets.addElement(widget);
    }

    public Widget findWidget(int id) {
        // Searched from the end, so of two widgets with the same id the one added later wins.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = (Widget) widgets.elementAt(i);
            if (widget.getSlot() == id) {
                return widget;
            }
        }
        return null;
    }

    /**
     * The entry of list id: its cell at index, or the selected row when index is out of range
     * (e.g. 1000). Any other widget is returned as it is.
     */
    public static Widget findWidget(Scene scene, int id, int index) {
        Widget widget = scene.findWidget(id);
        if (widget instanceof ListElement) {
            ListElement list = (ListElement) widget;
            Widget item = list.getItem(index);
            // An index that getItem does not return falls back to the selection, which may itself
            // be null.
            return item != null ? item : list.getSelectedItem();
        }
        return widget;
    }

    public void showWidget(int id) {
        setWidgetVisible(id, true);
    }

    public void hideWidget(int id) {
        setWidgetVisible(id, false);
    }

    public void setWidgetVisible(int id, boolean visible) {
        Widget widget = findWidget(id);
        if (widget == null) {
            return;
        }
        widget.setVisible(visible);
        // Hiding the focused widget also drops the focus, so no hidden widget keeps it.
        if (!visible && id == focusId) {
            setFocus(-1);
        }
    }

    /**
     * A focused widget is selectable, so lists draw their selection; -1 takes the focus away.
     */
    public void setFocus(int id) {
        Widget old = findWidget(focusId);
        // The old widget is deselected only when the focus moves; focusing the same id again keeps
        // it selectable.
        if (old != null && id != focusId) {
            old.setSelectable(false);
        }
        focusId = id;
        Widget widget = findWidget(id);
        if (widget == null) {
            return;
        }
        widget.setSelectable(true);
        // Scrolls just enough to bring the widget inside the screen.
        int top = widget.y - scrollY;
        if (top + widget.height > GameScreen.screenHeight) {
            scrollContent(top + widget.height - GameScreen.screenHeight);
        } else if (top < y) {
            scrollContent(top - y);
        }
    }

    public int getFocusId() {
        return focusId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void scrollContent(int delta) {
        scrollY += delta;
        // The offset never goes below 0; there is no upper bound.
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    public int getScrollOffset() {
        return scrollY;
    }

    public Object getData(int index) {
        return index < values.length ? values[index] : null;
    }

    public Value getValueAt(int index) {
        return (Value) getData(index);
    }

    public void setValueAt(int index, Object value) {
        if (index >= values.length) {
            // Grows to index + 4, so the next few indexes fit without another copy; e.g. index 12
            // gives 16 slots.
            Object[] grown = new Object[index + 4];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        values[index] = value;
    }

    /**
     * Fills list widgetId with the rows of Resources.getListByType(type, filter), kept in rows
     * (the list's own data). Labels name the rows; null takes each row's own label.
     */
    public void configure(int widgetId, int type, int filter, Vector rows, String[] labels) {
        Vector found = Resources.getListByType(type, filter);
        // The rows are cleared even when nothing is found, which leaves the list empty.
        rows.removeAllElements();
        for (int i = 0; found != null && i < found.size(); i++) {
            rows.addElement(found.elementAt(i));
        }
        String[] names = new String[rows.size()];
        for (int i = 0; i < names.length; i++) {
            Object row = rows.elementAt(i);
            // With fewer labels than rows, the remaining rows fall back to their own labels.
            if (labels != null && i < labels.length) {
                names[i] = labels[i];
            } else if (row instanceof Registration) {
                names[i] = ((Registration) row).label;
            } else {
                names[i] = String.valueOf(row);
            }
        }
        Widget widget = findWidget(widgetId);
        if (widget instanceof ListElement) {
            ListElement list = (ListElement) widget;
            list.clear();
            for (int i = 0; i < names.length; i++) {
                TextItem item = new TextItem(names[i], GameStrings.colorPalette[0], 0);
                // The row's id rides in anchorUp of its cell, where the pet actions read it.
                Object row = rows.elementAt(i);
                // Rows that are not Registrations use their position as id.
                item.anchorUp = row instanceof Registration ? ((Registration) row).id : i;
                list.setItem(item, i * list.getColumns());
            }
        } else if (widget instanceof ItemList) {
            ((ItemList) widget).setItems(names);
        }
    }

    /**
     * Called on opening. Focus goes to the header's widget, else to the first focusable one.
     */
    public boolean onEnter() {
        scrollY = 0;
        // A focus id whose widget is gone is dropped before choosing a new one.
        if (findWidget(focusId) == null) {
            focusId = -1;
        }
        if (focusId == -1) {
            Widget first = findWidget(firstFocus);
            // The header's first focus is skipped when missing or hidden.
            if (first == null || !first.isVisible()) {
                first = nextFocusable();
            }
            if (first != null) {
                setFocus(first.getSlot());
            }
        }
        return true;
    }

    public void onRemove() {
        // The focus is dropped before the widgets go, so the old focused widget is deselected.
        setFocus(-1);
        widgets.removeAllElements();
        values = new Object[12];
    }

    private Widget nextFocusable() {
        for (int i = 0; i < widgets.size(); i++) {
            Widget widget = (Widget) widgets.elementAt(i);
            // Flag 1 marks a widget that can take the focus.
            if (widget.isVisible() && widget.hasFlag(1)) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Input for one frame: key is the held key, code the newly pressed one. An arrow key moves the
     * focus along the focused widget's anchors (hidden widgets are passed over in the same
     * direction); any other key goes to the focused widget. The right soft key closes the screen,
     * except the login and game screens.
     */
    public void layout(int key, int code, int pointerX, int pointerY) {
        Widget focused = findWidget(focusId);
        // The focus is chosen again every frame if its widget is gone or hidden.
        if (focused == null || !focused.isVisible()) {
            focused = nextFocusable();
            setFocus(focused == null ? -1 : focused.getSlot());
        }
        // Screen ids are keys over 1000; screens 2 and 3 are the login and game screens. The key
        // closes the screen and reaches no widget.
        if (code == GameStrings.keyCodeMap[0] && this.key != 2000 && this.key != 3000) {
            ScreenManager.closeScreenById(this.key / 1000);
            return;
        }
        if (focused == null) {
            return;
        }
        if (GraphicsUtil.isArrowKey(code)) {
            int next = nextFocus(focused, code);
            // The count of widgets bounds the walk, so anchors forming a loop of hidden widgets
            // cannot spin forever.
            for (int i = 0; next != -1 && i < widgets.size(); i++) {
                Widget target = findWidget(next);
                // An anchor to a missing widget ends the walk. An arrow that moves no focus is
                // handed to the focused widget.
                if (target == null) {
                    break;
                }
                if (target.isVisible()) {
                    setFocus(next);
                    return;
                }
                next = target.getAnchor(code);
            }
        }
        deliver(focused, key, code, pointerX, pointerY);
    }

    private static int nextFocus(Widget widget, int code) {
        // These widgets decide arrows themselves, e.g. to move inside their content before leaving
        // it; others use their plain anchors.
        if (widget instanceof ItemList) {
            return ((ItemList) widget).resolveKey(code);
        }
        if (widget instanceof TextInputField) {
            return ((TextInputField) widget).resolveKey(code);
        }
        if (widget instanceof PagedTextItem) {
            return ((PagedTextItem) widget).resolveKey(code);
        }
        return widget.getAnchor(code);
    }

    private static void deliver(Widget widget, int key, int code, int pointerX, int pointerY) {
        // Widgets of any other type get no input. A nested scene handles it as its own frame.
        if (widget instanceof ItemList) {
            ((ItemList) widget).handleKey(key, code, pointerX, pointerY);
        } else if (widget instanceof TextInputField) {
            ((TextInputField) widget).processKey(key, code, pointerX, pointerY);
        } else if (widget instanceof PagedTextItem) {
            ((PagedTextItem) widget).handleKey(key, code, pointerX, pointerY);
        } else if (widget instanceof TextItem) {
            ((TextItem) widget).handlePointer(key, code, pointerX, pointerY);
        } else if (widget instanceof ListElement) {
            ((ListElement) widget).handleKey(key, code, pointerX, pointerY);
        } else if (widget instanceof Scene) {
            ((Scene) widget).layout(key, code, pointerX, pointerY);
        }
    }

    /**
     * Codes 27-36 are the digit keys 0-9, 37 '*' and 38 '#'. Digits 1-9 select that row of a
     * focused list.
     */
    public void apply(int code, Callback handler) {
        Widget focused = findWidget(focusId);
        // Codes 28-36 are digits 1-9, giving rows 0-8; 0, '*' and '#' select nothing. Only the
        // ItemList case checks the row count.
        if (focused instanceof ItemList && code >= 28 && code <= 36) {
            ItemList list = (ItemList) focused;
            if (code - 28 < list.itemCount) {
                list.setSelectedIndex(code - 28);
            }
        } else if (focused instanceof ListElement && code >= 28 && code <= 36) {
            ((ListElement) focused).select(code - 28);
        }
    }

    public void paint(Graphics g) {
        // The panel is drawn first so the widgets draw over it.
        if (hasFlag(PANEL)) {
            paintPanel(g);
        }
        if (title != null) {
            // The title scrolls with the content.
            GraphicsUtil.drawTitleBar(g, title, x, y - scrollY, width, 0, 0);
        }
        for (int i = 0; i < widgets.size(); i++) {
            Widget widget = (Widget) widgets.elementAt(i);
            if (widget.isVisible()) {
                widget.paint(g);
            }
        }
        Widget focused = findWidget(focusId);
        // Lists and text pages show their own selection; other widgets get a frame.
        if (focused != null && focused.isVisible() && !(focused instanceof ItemList)
                && !(focused instanceof PagedTextItem) && !(focused instanceof ListElement)) {
            GraphicsUtil.resetClip(g);
            g.setColor(GameStrings.colorPalette[6]);
            // The frame sits one pixel outside the widget and moves with the scroll.
            g.drawRect(focused.x - 1, focused.y - 1 - scrollY, focused.width + 1, focused.height + 1);
        }
    }

    /**
     * Header flag 0x1000: a panel behind the visible widgets (popups over other screens).
     */
    private void paintPanel(Graphics g) {
        // The bounds start inverted, so right > left only when a widget is visible. E.g. one
        // widget at 10, 20 sized 50x30 gives a panel at 5, 15 sized 60x40.
        int left = width, top = height, right = 0, bottom = 0;
        for (int i = 0; i < widgets.size(); i++) {
            Widget widget = (Widget) widgets.elementAt(i);
            if (widget.isVisible()) {
                left = Math.min(left, widget.x);
                top = Math.min(top, widget.y);
                right = Math.max(right, widget.x + widget.width);
                bottom = Math.max(bottom, widget.y + widget.height);
            }
        }
        if (right > left) {
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawPanel(g, left - 5, top - 5 - scrollY, right - left + 10, bottom - top + 10, false);
        }
    }

    public void onEvent(int action, Widget source) {
        // Skipping the scene itself as handler keeps onEvent from calling itself without end.
        if (handler != null && handler != this) {
            handler.onEvent(action, source);
        }
    }

    public void onMessage(String title, String text, int type) {
        if (handler != null && handler != this) {
            handler.onMessage(title, text, type);
        }
    }

    public void onData(DataInputStream stream) throws IOException {
        if (handler != null && handler != this) {
            handler.onData(stream);
        }
    }

    public void onStatus(String message) {
        if (handler != null && handler != this) {
            handler.onStatus(message);
        }
    }
}
