package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Fills the dialog screens (50: a message, 1: a question, an input or a list of choices) and keeps
 * the stats of the players marked as friends (record store PET_OL_AutoAdd_A, one UTF record per
 * player: "id|s1|...|s8", record i+1 for row i).
 */
public class UnitStats implements Callback {
    private static UnitStats instance;
    public static Vector statList = new Vector();
    /**
     * Set before reading, so the store is read at most once per run, even when the read fails.
     */
    private static boolean loaded = false;
    public Dispatcher dispatcher;
    public ResourceManager resources;
    public MenuManager menus;
    public int menuTop;
    public int menuHeight;
    private int dialogTop;
    private long dialogDeadline;
    private Scene dialogScene;
    private Scene menuScene;
    private Callback menuCallback;
    private int okCode;
    private int cancelCode;
    private int shownPet = -1;

    public static UnitStats getInstance() {
        if (instance == null) {
            instance = new UnitStats();
        }
        return instance;
    }

    public static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Vector records = RecordStoreUtil.readAllRecords(GameStrings.autoAddRecordName);
        for (int i = 0; i < records.size(); i++) {
            // A record needs 9 numbers; a short or non-numeric one is skipped without notice.
            String[] parts = (String[]) records.elementAt(i);
            try {
                int[] row = new int[9];
                for (int j = 0; j < 9; j++) {
                    row[j] = Integer.parseInt(parts[j]);
                }
                statList.addElement(row);
            } catch (Exception e) {
            }
        }
    }

    private static int[] findRow(int id) {
        for (int i = 0; i < statList.size(); i++) {
            int[] row = (int[]) statList.elementAt(i);
            // The first row with the id wins.
            if (row[0] == id) {
                return row;
            }
        }
        return null;
    }

    /**
     * A player counts only when a saved row exists for the id.
     */
    public static boolean isUnlocked(int id) {
        return findRow(id) != null;
    }

    /**
     * Stat 3 max health, 4 health, 6 mana, 7 max mana; the rows are saved again in list order.
     */
    public static void setStat(int id, int index, int value) {
        int[] row = findRow(id);
        // An unknown id changes and writes nothing.
        if (row == null) {
            return;
        }
        // Index 0 holds the id itself.
        row[index] = value;
        // Every row is written again, not only the changed one. E.g. {7, 1, 2, ...} becomes
        // "7|1|2|...".
        for (int i = 0; i < statList.size(); i++) {
            int[] saved = (int[]) statList.elementAt(i);
            StringBuffer text = new StringBuffer();
            for (int j = 0; j < 9; j++) {
                text.append(j == 0 ? "" : "|").append(saved[j]);
            }
            RecordStoreUtil.writeString(GameStrings.autoAddRecordName, i + 1, text.toString());
        }
    }

    /**
     * Bit 1 refreshes the other players' states, bit 2 their name colours.
     */
    public void refresh(int what) {
        Vector units = Resources.unitList;
        // A missing unit list is treated as empty.
        for (int i = 0; units != null && i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if ((what & 1) != 0) {
                unit.refreshState();
            }
            if ((what & 2) != 0) {
                unit.onStateChanged();
            }
        }
    }

    /**
     * A pet's details in the lower text band, once per pet (the pet list calls this every tick).
     */
    public void show(Scene scene, int x, int y, int petId) {
        // A pet already shown is redrawn only when something else has cleared the text band.
        if (petId == this.shownPet && GameState.bottomText != null) {
            return;
        }
        Registration pet = Resources.findRegistrationById(petId, Resources.registrationList);
        if (pet == null) {
            return;
        }
        // Set only once the pet is found, so an unknown id keeps the last shown pet.
        this.shownPet = petId;
        // E.g. a pet "Cat" at level 4 with no description reads "Cat Lv4".
        StringBuffer text = new StringBuffer().append(pet.label).append(" Lv").append(pet.level);
        if (pet.description != null) {
            text.append(" ").append(pet.description);
        }
        GameState.bottomText = text.toString();
    }

    /**
     * Screen 50: 50001 a TextItem (title, with the icon), 50002 a PagedTextItem (text). A delay
     * above 0 closes it after that many ms. Returns the height used.
     */
    public int layoutDialog(String text, String title, int icon, long delay, Scene dialog) {
        int width = GameScreen.screenWidth - 16;
        int y = 0;
        // A message without text (a toast) shows its title wrapped in the text box.
        boolean titled = text.length() > 0;
        TextItem head = (TextItem) dialog.findWidget(50001);
        if (head != null) {
            head.setText(titled ? title : "");
            if (icon > 0) {
                head.setIcon(new Allocation(icon));
            }
            // The title row stays visible for an icon alone, with empty text.
            y = putRow(dialog, 50001, head, titled || icon > 0, y, width, GameStrings.fontHeight + 4);
        }
        PagedTextItem body = (PagedTextItem) dialog.findWidget(50002);
        if (body != null) {
            y = putRow(dialog, 50002, body, fillText(body, titled ? text : title, width), y, width,
                body.getContentHeight());
        }
        // Rows were placed from y 0, so the dialog's top is 0 until place moves it.
        this.dialogTop = 0;
        this.dialogScene = dialog;
        // 0 means the dialog never closes by itself.
        this.dialogDeadline = delay > 0 ? System.currentTimeMillis() + delay : 0L;
        return y;
    }

    /**
     * Moves the open dialog or menu so that its top is at y.
     */
    public void place(int y, Scene scene) {
        // Screen 1 is the menu and keeps its own top; every other screen uses the dialog's.
        if (scene.key / 1000 == 1) {
            moveBy(0, y - this.menuTop, scene);
        } else {
            moveBy(0, y - this.dialogTop, scene);
        }
    }

    public void moveBy(int dx, int dy, Scene scene) {
        // The screen's first key, e.g. 50000 for 50123; widgets base+1 to base+6 move, e.g.
        // 50001-50006.
        int base = scene.key / 1000 * 1000;
        for (int key = base + 1; key <= base + 6; key++) {
            Widget widget = scene.findWidget(key);
            if (widget != null) {
                widget.x = (short) (widget.x + dx);
                widget.y = (short) (widget.y + dy);
            }
        }
        // The moved top is tracked so that place can work out the next move from it.
        if (base == 1000) {
            this.menuTop += dy;
        } else {
            this.dialogTop += dy;
        }
    }

    /**
     * Closes screen id (50) when its delay is over; true when it did.
     */
    public boolean closeExpired(int id) {
        if (this.dialogDeadline == 0L || System.currentTimeMillis() < this.dialogDeadline) {
            return false;
        }
        // Cleared first, so an expired deadline acts once even when another screen now has the id.
        this.dialogDeadline = 0L;
        // Only the dialog this deadline was set for is closed.
        if (ScreenManager.findScreenById(id) != this.dialogScene) {
            return false;
        }
        this.dialogScene = null;
        return ScreenManager.closeScreenById(id);
    }

    /**
     * Screen 1: 1001 TextItem (title), 1002 PagedTextItem (text), 1003 TextInputField (shown with
     * input), 1004 and 1005 TextItems (OK, Back), 1006 ItemList (the entries). The screen relays
     * its widgets' events here (handler): OK, FIRE on an entry or on the field hands okCode to the
     * callback, Back hands cancelCode (none when -1); the screen then closes, except for popup
     * menus and dialogs given a countdown (data 1).
     */
    public void openMenu(String text, String title, int okCode, int cancelCode, boolean input,
                         Callback callback, Scene menu, String[] items) {
        this.menuScene = menu;
        this.menuCallback = callback;
        this.okCode = okCode;
        this.cancelCode = cancelCode;
        // Slot 0 is reset to an unticked CheckBoxItem on every open.
        menu.setValueAt(0, new CheckBoxItem(false));
        // Makes the menu relay its widgets' events to onEvent here.
        menu.handler = this;
        int width = GameScreen.screenWidth - 16;
        int y = 0;
        TextItem head = (TextItem) menu.findWidget(1001);
        if (head != null) {
            head.setText(title);
            y = putRow(menu, 1001, head, title.length() > 0, y, width, GameStrings.fontHeight + 4);
        }
        PagedTextItem body = (PagedTextItem) menu.findWidget(1002);
        if (body != null) {
            y = putRow(menu, 1002, body, fillText(body, text, width), y, width, body.getContentHeight());
        }
        TextInputField field = (TextInputField) menu.findWidget(1003);
        if (field != null) {
            field.setText("");
            y = putRow(menu, 1003, field, input, y, width, GameStrings.fontHeight + 6);
        }
        ItemList list = (ItemList) menu.findWidget(1006);
        if (list != null) {
            // Height is capped at the screen less four lines; e.g. 10 rows of 20 pixels, screen
            // 240, font 16: min(200, 176) = 176.
            int rows = items == null ? 0 : ItemList.countNonEmpty(items);
            int height = Math.min(rows * list.cellHeight, GameScreen.screenHeight - 4 * GameStrings.fontHeight);
            list.setSize(width, height);
            list.setItems(items);
            y = putRow(menu, 1006, list, items != null, y, width, height);
        }
        Widget ok = menu.findWidget(1004);
        Widget back = menu.findWidget(1005);
        if (ok != null) {
            // OK shows only without entries; choosing an entry answers instead.
            putRow(menu, 1004, ok, items == null, y, width / 2, GameStrings.fontHeight + 4);
        }
        if (back != null) {
            putRow(menu, 1005, back, true, y, width / 2, GameStrings.fontHeight + 4);
            // Back takes the right half of the row it shares with OK.
            back.x = (short) (back.x + width / 2);
        }
        // The button row always counts, since Back is always shown.
        y += GameStrings.fontHeight + 4;
        menu.setFocus(items != null ? 1006 : input ? 1003 : 1004);
        this.menuTop = 0;
        this.menuHeight = y;
        // Centres the menu; e.g. height 100 on a 240-pixel screen puts its top at 70.
        place((GameScreen.screenHeight - y) >> 1, menu);
    }

    private static boolean fillText(PagedTextItem body, String text, int width) {
        body.clear();
        // The width is set before the lines are added; the row then takes getContentHeight.
        body.setSize(width, 0);
        if (text.length() == 0) {
            return false;
        }
        body.appendLines(text);
        return true;
    }

    /**
     * Shows the widget at row y (or hides it) and returns the y below it.
     */
    private int putRow(Scene scene, int key, Widget widget, boolean visible, int y, int width, int height) {
        if (!visible) {
            scene.hideWidget(key);
            return y;
        }
        scene.showWidget(key);
        widget.x = (short) 8;
        widget.y = (short) y;
        widget.setSize(width, height);
        // Rows are 2 pixels apart.
        return y + height + 2;
    }

    /**
     * Events 2 (a list moved) and 6 (a choice marked) are not answers.
     */
    public void onEvent(int action, Widget source) {
        Scene menu = this.menuScene;
        if (action == 2 || action == 6 || menu == null || this.menuCallback == null) {
            return;
        }
        // Any source other than Back answers with okCode.
        int code = source == menu.findWidget(1005) ? this.cancelCode : this.okCode;
        if (code != -1) {
            this.menuCallback.onEvent(code, source);
        }
        // Screen 1 is closed only while it still shows this menu, so a menu opened by the callback
        // stays.
        if (code != Dispatcher.MENU_CODE && ScreenManager.findScreenById(1) == menu && menu.getData(1) == null) {
            ScreenManager.closeScreenById(1);
        }
    }

    /**
     * The title and type are dropped; only the text is shown.
     */
    public void onMessage(String title, String text, int type) {
        Dispatcher.showToast(text, true);
    }

    public void onData(DataInputStream stream) {
    }

    public void onStatus(String message) {
        Dispatcher.showToast(message, false);
    }
}
