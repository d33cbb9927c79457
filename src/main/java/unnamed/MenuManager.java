package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Popups by key (the one named by pendingPopupId is painted over the load screen), the choice
 * menus of the portal map, the system settings (screen 93) and the chat (screen 94).
 */
public class MenuManager implements Callback {
    /** Chat command: byte channel (0 all, 1 whisper), string the whispered name, string text. */
    public static final int CHAT = 1060;
    private static final String[] SETTINGS = { "Hi\u1ec7n ch\u1eef chi\u1ebfn \u0111\u1ea5u", "Th\u00f4ng tin g\u1ee1 l\u1ed7i" };
    private Vector chatLines = new Vector();
    private static MenuManager instance;
    public UnitStats unitStats;
    public ResourceManager resources;
    public Dispatcher dispatcher;
    public String pendingPopupId;
    /**
     * Popups by string key.
     */
    private Hashtable popups = new Hashtable(2);

    public static MenuManager getInstance() {
        if (instance == null) {
            instance = new MenuManager();
        }
        return instance;
    }

    public Popup findPopup(String key) {
        return (Popup) this.popups.get(key);
    }

    /**
     * Closes the popup menus above level; level 0 closes them all.
     */
    public void closeMenus(int level) {
        // Only level 0 does anything; other levels close nothing.
        if (level == 0) {
            Dispatcher.closeAll();
        }
    }

    /**
     * Lists the choices of a map cell in a popup menu; the chosen entry goes to the top screen
     * (menu code Dispatcher.MENU_CODE, text from Dispatcher.getSelectedText(0)).
     */
    public void showChoices(int x, int y, int selected, String[] choices) {
        Scene top = ScreenManager.findScreenById(ScreenManager.getTopScreenType());
        // A coordinate of 0 or below is passed on as -2.
        Dispatcher.showMenu(x > 0 ? x : -2, y > 0 ? y : -2, 2, selected, choices, top);
    }

    /**
     * Opens screen 93 or 94 with this as its callback and fills it: the settings' states, the
     * chat lines received so far.
     */
    public static Scene openScreen(int id) {
        Scene scene = ScreenManager.openScreen(id);
        // Null when the screen could not be opened; nothing is filled then.
        if (scene == null)
            return null;
        scene.handler = getInstance();
        if (id == 93) {
            getInstance().listSettings(scene);
        } else {
            // The chat is refilled from the kept lines, so lines received while it was closed
            // appear.
            PagedTextItem lines = (PagedTextItem) scene.findWidget(94002);
            lines.clear();
            for (int i = 0; i < getInstance().chatLines.size(); i++)
                lines.appendText((String) getInstance().chatLines.elementAt(i));
        }
        return scene;
    }

    private static boolean getSetting(int index) {
        // Index 0 is vibration and every other index the debug mode; SETTINGS must keep that
        // order.
        return index == 0 ? GameScreen2.vibrationEnabled : GameScreen2.debugMode;
    }

    private void listSettings(Scene scene) {
        ItemList list = (ItemList) scene.findWidget(93002);
        // Keeps the cursor on the same entry across the rebuild after a toggle.
        int selected = list.getSelectedIndex();
        String[] items = new String[SETTINGS.length];
        for (int i = 0; i < items.length; i++)
            items[i] = SETTINGS[i] + ": " + (getSetting(i) ? "B\u1eadt" : "T\u1eaft");
        list.setItems(items);
        list.setSelectedIndex(selected);
    }

    /**
     * The settings kept in the system settings store, one "1" or "0" per setting.
     */
    public static void loadSettings() {
        String saved = RecordStoreUtil.readString(GameStrings.systemSetRecordName, 1);
        // Shorter strings leave both settings as they are. "10" turns vibration on and the debug
        // mode off.
        if (saved != null && saved.length() >= SETTINGS.length) {
            GameScreen2.vibrationEnabled = saved.charAt(0) == '1';
            GameScreen2.debugMode = saved.charAt(1) == '1';
        }
    }

    /**
     * A chat line from the server: [1] byte channel (1 whisper), [2] the sender, [3] the text. A
     * whisper to a closed chat counts as unread, and the whisper entry answers its sender.
     */
    public void addChat(ValueTable table) {
        String sender = table.getString(2);
        boolean whisper = table.getByte(1) == 1;
        String line = new StringBuffer().append(whisper ? GameStrings.actionLabels[12] + " " : "").append(sender)
            .append(": ").append(table.getString(3)).toString();
        chatLines.addElement(line);
        // At most 20 lines are kept; the oldest goes first. An open chat widget keeps its own
        // copy.
        if (chatLines.size() > 20)
            chatLines.removeElementAt(0);
        Scene chat = ScreenManager.findScreenById(94);
        if (chat != null) {
            ((PagedTextItem) chat.findWidget(94002)).appendText(line);
        } else if (whisper && GameState.player != null && !sender.equals(GameState.player.getName())) {
            CommandHandler.getInstance().unreadCount++;
            // The last whisperer becomes the name the whisper entry answers.
            CommandHandler.getInstance().whisperTarget = sender;
        }
    }

    /**
     * FIRE on a setting toggles and keeps it; FIRE in the chat field sends its line, a whisper
     * when the chat was opened as one.
     */
    public void onEvent(int action, Widget source) {
        Scene scene = (Scene) source.owner;
        // Action 3 on the settings list, action 4 in the chat field; other events are ignored.
        if (source.getSlot() == 93002 && action == 3) {
            int index = ((ItemList) source).getSelectedIndex();
            if (index == 0)
                GameScreen2.vibrationEnabled = !GameScreen2.vibrationEnabled;
            else
                GameScreen2.debugMode = !GameScreen2.debugMode;
            // Two characters, setting 0 first, the format loadSettings reads: "10" is vibration
            // on, debug off.
            RecordStoreUtil.writeString(GameStrings.systemSetRecordName, 1,
                    (getSetting(0) ? "1" : "0") + (getSetting(1) ? "1" : "0"));
            listSettings(scene);
        } else if (source.getSlot() == 94003 && action == 4) {
            TextInputField field = (TextInputField) source;
            if (field.getText().length() == 0)
                return;
            String target = CommandHandler.getInstance().whisperTarget;
            // A whisper needs both a known target and a chat title starting with the whisper
            // label.
            boolean whisper = target != null && scene.title != null && scene.title.startsWith(GameStrings.actionLabels[12]);
            ValueTable.getInstance().sendCommand(CHAT, new ByteValue((byte) (whisper ? 1 : 0)),
                    new StringValue(whisper ? target : ""), new StringValue(field.getText()));
            // The field is emptied right after the command is queued.
            field.setText("");
        }
    }

    public void onMessage(String title, String text, int type) {
    }

    public void onData(DataInputStream stream) {
    }

    public void onStatus(String message) {
    }
}
