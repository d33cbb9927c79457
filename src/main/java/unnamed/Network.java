package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The live session and the router of what the server sends. Every server message is a frame
 * (short length counting itself, then the body); the body is a Reply: short status, then a
 * ValueTable whose first value is the message id. An answer to a command carries the command's
 * id; the server's own messages carry ids by area: 1-99 session, 100-199 map and beings, 200-299
 * skills, HUD and death, 300-399 menus, panels and pets.
 */
public class Network implements Callback {
    /** Command: account, password. Answer: status 0 or failure, then see LoginScreen.enter. */
    public static final int LOGIN = 1001;
    /** The result dialog: [2] int the answer code's argument, [3] short input limit, [4] byte code, [5] byte kind, [6] text. */
    public static final int RESULT = 2;
    /** A map in World's format: [1] the bytes. */
    public static final int MAP = 100;
    /** Combat rows: [1] int queue key, [2] byte row width, then the rows' values. */
    public static final int ACTIONS = 200;
    /** The cooldown table: [1] byte 1 to send the sync back, [2] the bytes (GameLogic.loadData). */
    public static final int SKILL_TABLE = 201;
    /** Skill rows: [1] count, then rows of 22 values, the plain attack first (Resources.readSkills). */
    public static final int SKILL_ROWS = 202;
    /** A result's action, after its rows (200): [1..5] as GameLogic.processAction reads them. */
    public static final int ACTION = 203;
    /** Kill rewards: code and value pairs (GameLogic.showStatChanges). */
    public static final int REWARDS = 204;
    /** The player's stats from index 0 on (Resources.readStats). */
    public static final int STATS = 205;
    /** The revive choices: [1] title, then the choices (GameScreen2.readChoices). */
    public static final int REVIVE = 206;
    /** The answer to 1040 (auto-hunt): [1] int runs left, 0 ends it. */
    public static final int AUTO = 1040;
    /** The shortcut bar: [1] byte list, then rows of 7 (Resources.readShortcuts). */
    public static final int SHORTCUTS = 208;
    /** The usable bag items (Resources.readItems). */
    public static final int ITEMS = 209;
    /** The party: rows of 8 (Resources.readParty). */
    public static final int PARTY = 210;
    /** The unread mail count: [1] int. */
    public static final int MAIL = 211;
    /** A notice crossing the screen: [1] text. */
    public static final int NOTICE = 212;
    /** The auto-potion settings: [1..8] into GameScreen2.autoPotion (2 HP potion, 3 threshold 1-3, 6 and 7 for MP). */
    public static final int AUTO_USE = 213;
    /** The centre countdown: [1] int seconds, [2] byte code (9 closes at 0, 7 at 0 once RESPAWN is set). */
    public static final int COUNTDOWN = 214;
    /** The respawn timer's state (Castle.respawnTimer): [1] byte 0 waiting, 1 the revive is ready. */
    public static final int RESPAWN = 215;
    /** An icon flying over the HUD (GameScreen2.addSprite): [1] int icon code, [2] int timer, [3..4] from x, y, [5..6] to x, y. */
    public static final int FLY = 216;
    /** The progress ring: [1] byte percent, -1 hides it. */
    public static final int PROGRESS = 217;
    /** The status and hint lines: [1] status, [2] hint ("" hides a line). */
    public static final int STATUS = 218;
    /** The status bar below the minimap: [1] int score, [2] int money. */
    public static final int PURSE = 219;
    /** A broadcast crossing the middle band: [1] text, [2] int colour (0 the band's own). */
    public static final int BROADCAST = 220;
    /** A being's line over it (Creature.shield): [1] int being id, [2] text, [3] int ms. */
    public static final int SAY = 107;
    /** A trade offer, before its dialog (answer code 46 sends it in 1403): [1] int partner, [2] his name, [3] item name, [4] int item, [5] byte count, [6] int price, [7], [8] bytes. */
    public static final int TRADE = 303;
    public static final String DEFAULT_URL = "socket://127.0.0.1:17001";

    public static Network session;

    public final SocketSession socket;

    public Network(SocketSession socket) {
        this.socket = socket;
        // The socket reports to this session; the socket of each new session gets its own.
        socket.callback = this;
    }

    /**
     * Opens a new session to the server of the settings; the one before is closed.
     */
    public static void connect() {
        // The old socket is stopped before the new session replaces it. Its later failures are
        // ignored by onStatus.
        if (session != null)
            session.socket.stop();
        // The url is static and shared, so it is set before the socket is made.
        NetworkClient.url = getServerUrl();
        session = new Network(new SocketSession(NetworkClient.url));
        session.socket.startWatcher();
    }

    /**
     * The system property "server.url", else record 1 of the net setting store, else this machine.
     */
    public static String getServerUrl() {
        // The system property wins over the stored setting.
        String url = System.getProperty("server.url");
        if (url == null)
            url = RecordStoreUtil.readString(GameStrings.netSetRecordName, 1);
        return url != null ? url : DEFAULT_URL;
    }

    public void send(byte[] payload) {
        this.socket.queuePacket(payload);
    }

    public void onData(DataInputStream stream) throws IOException {
        Reply reply = new Reply(stream);
        ValueTable table = reply.data;
        // A missing or empty table is dropped; value 0 is the message id.
        if (table == null || table.values.size() == 0)
            return;
        // Ids without a case are ignored.
        switch (((Value) table.values.elementAt(0)).getIntValue()) {
            case LOGIN:
                // Only the login answer is given the reply status.
                LoginScreen.enter(reply.status, table);
                break;
            case RESULT:
                GameScreen2.getInstance().onPacket(table);
                break;
            case MAP:
                World.getInstance().load(toStream(table.getBytes(1)));
                break;
            // All of these ids go to World, which tells them apart.
            case 101: case 102: case 103: case 104: case 105: case 106: case 1145: case 1147:
                World.receive(table);
                break;
            case ACTIONS:
                Vector rows = new Vector();
                // Rows of width values from index 3 on; a short tail is dropped. 11 values of
                // width 4 give the rows at 3 and 7.
                int width = table.getByte(2);
                for (int i = 3; i + width <= table.values.size(); i += width)
                    rows.addElement(GraphicsUtil.sliceValuesFromVector(width, i, table.values));
                GameLogic.queueActions(table.getInt(1), rows);
                break;
            case SKILL_TABLE:
                // Any nonzero byte means the sync is sent back.
                GameLogic.saveData(table.getByte(1) != 0, table.getBytes(2));
                break;
            case SKILL_ROWS:
                Resources.readSkills(table);
                break;
            case ACTION:
                GameLogic.readAction(table);
                break;
            case REWARDS:
                GameLogic.readRewards(table);
                break;
            case STATS:
                Resources.readStats(table);
                break;
            case REVIVE:
                GameScreen2.getInstance().readChoices(table);
                break;
            case AUTO:
                GameScreen2.getInstance().setAutoCount(table.getInt(1));
                break;
            case SHORTCUTS:
                Resources.readShortcuts(table);
                break;
            case ITEMS:
                Resources.readItems(table);
                break;
            case PARTY:
                Resources.readParty(table);
                break;
            case MAIL:
                CommandHandler.getInstance().unreadCount = table.getInt(1);
                break;
            case NOTICE:
                GameScreen2.getInstance().showToast(table.getString(1), false);
                break;
            case AUTO_USE:
                GameScreen2.readAutoUse(table);
                break;
            case COUNTDOWN:
                GameScreen2.showCenterMessage(table.getInt(1), table.getByte(2));
                break;
            case RESPAWN:
                Castle.respawnTimer.setState(table.getByte(1));
                break;
            case FLY:
                GameScreen2.getInstance().addSprite(table.getInt(1), table.getInt(2), table.getInt(3), table.getInt(4),
                        table.getInt(5), table.getInt(6));
                break;
            case PROGRESS:
                GameScreen2.progressPercent = table.getByte(1);
                break;
            case STATUS:
                GameScreen2.statusLine = table.getString(1);
                GameScreen2.hintLine = table.getString(2);
                break;
            case PURSE:
                Castle.score = table.getInt(1);
                Castle.money = table.getInt(2);
                break;
            case BROADCAST:
                GameState.midText = table.getString(1);
                GameState.textColorIndex = table.getInt(2);
                break;
            case SAY:
                Creature speaker = Resources.findCreatureById(table.getInt(1));
                if (speaker != null) {
                    // Replaces any line shown before; its time runs from now. Unknown beings are
                    // ignored.
                    speaker.shield = new TimedPanel(table.getString(2), table.getInt(3));
                    speaker.shieldStart = System.currentTimeMillis();
                }
                break;
            case 1002: // the account's characters (answer to 1002 [byte 0]): [1] count, names
                GameScreen2.getInstance().showCharacters(table);
                break;
            case 300: // a panel's rows (answer to 1023): [1] screen id, [2] tab, [3] title, rows
                ActionHandler.getInstance().fillPanel(table);
                break;
            case 301: // the player's pets (answer to 1130): [1] count, then rows of 6
                Hud.getInstance().loadPets(table);
                break;
            case 302: // a chat line: [1] byte channel (1 whisper), [2] sender, [3] text
                MenuManager.getInstance().addChat(table);
                break;
            case TRADE:
                // The first 9 values, the id at 0 included, so the offer's fields keep their
                // indexes 1 to 8.
                CommandHandler.getInstance().pendingTrade = GraphicsUtil.sliceValuesFromVector(9, 0, table.values);
                break;
        }
    }

    public static DataInputStream toStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * The connection failed or was lost (SocketSession has shown why): back to the login screen.
     */
    public void onStatus(String message) {
        // Only the current session sends the player to the login; a replaced session's failure is
        // ignored.
        if (session == this)
            LoginScreen.open();
    }

    public void onEvent(int action, Widget source) {
    }

    public void onMessage(String title, String text, int type) {
    }
}
