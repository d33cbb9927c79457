package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Panels and requests of the character, social and team entries, the confirm and progress
 * dialogs, and the result dialog (screen 6) built from the server's answers.
 */
public class ActionHandler implements Callback {
    /**
     * Created on first use and never replaced; all callers share this one instance.
     */
    private static ActionHandler instance;

    /**
     * Cleared each time showConfirm stores a new packet, so a yes given to an earlier confirm does
     * not count for the new one.
     */
    public static boolean pendingConfirm;

    public int panelIndex;

    public Vector[] listBuckets;

    public Value[] pendingPacket;

    /**
     * Set only by showResult type 1. A value of 0 or below makes onEvent close the dialog without
     * running anything.
     */
    public byte resultCode;

    /**
     * Shared by autoFight (1 s) and requestParty (3 s), so each throttles the other. An attack at
     * 0 ms holds a party request back until 3000 ms.
     */
    private long lastRequest;

    public static ActionHandler getInstance() {
        if (instance == null) {
            instance = new ActionHandler();
        }
        return instance;
    }

    /**
     * 0 no team, 1 team leader (the first member), 2 member following the leader.
     */
    public static byte getMode() {
        // No player, or an empty party, counts as no team.
        if (GameState.player == null || GameState.party.size() == 0)
            return 0;
        // A party row is a Value[] whose [0] is the member's id. The row at 0 is taken as the
        // leader.
        return (byte) (((Value[]) GameState.party.elementAt(0))[0].getIntValue() == GameState.player.getId() ? 1 : 2);
    }

    /**
     * Once a second, an idle player walks to the selected monster and attacks it.
     */
    public void autoFight() {
        Entity target = Entity.getSelected();
        Castle player = GameState.player;
        // Acts only on a living type-8 being, and only while the player has no path left to walk.
        if (target == null || target.entityType != 8 || target.isDead(false) || (player.path != null && player.path.size() > 0)
                || System.currentTimeMillis() - this.lastRequest < 1000L)
            return;
        // Stamped before dispatching, so a dispatch that fails still waits a full second before
        // the next try.
        this.lastRequest = System.currentTimeMillis();
        World.getInstance().dispatch(target, null);
    }

    /**
     * Asks for the team's members at most every 3 seconds.
     */
    public void requestParty() {
        if (System.currentTimeMillis() - this.lastRequest < 3000L)
            return;
        this.lastRequest = System.currentTimeMillis();
        // Short 1 asks for the member list; inviteToParty sends short 2 with the player's id.
        ValueTable.getInstance().sendCommand(1157, new ShortItem((short) 1));
    }

    public void inviteToParty(IntValue playerId) {
        ValueTable.getInstance().sendCommand(1157, new ShortItem((short) 2), playerId);
    }

    public Scene openPanel(int tab) {
        this.panelIndex = tab;
        return openSocial(0);
    }

    /**
     * 0 players around (64), 1 auto path-finding destinations (65).
     */
    public Scene openSocial(int tab) {
        // The tab shifts the screen id: tab 1 opens screen 65. The stored panelIndex goes as the
        // request's tab.
        return CommandHandler.show(null, 64 + tab, this.panelIndex, 0);
    }

    public Scene openEvents() {
        return CommandHandler.show(null, 66, 0, 0);
    }

    public Scene viewPlayer(int playerId) {
        return openPlayerPanel(null, 10, 0, new IntValue(playerId));
    }

    /**
     * Tab group+tab: 0 attributes, 2 equipment, 10 another player's.
     */
    public Scene openPlayerPanel(Scene scene, int group, int tab, IntValue playerId) {
        // The server gets group+tab as one tab. viewPlayer sends 10+0 = 10 with the player's id as
        // the argument.
        return CommandHandler.show(scene, 67, group + tab, playerId.getIntValue());
    }

    /**
     * Tabs 0 activities, 1 system announcements, 2 dungeons, 3 daily activity.
     */
    public Scene openActivityPanel(Scene scene, int tab, int arg) {
        return CommandHandler.show(scene, 68, tab, arg);
    }

    /**
     * Tabs 0 friends and enemies, 3 farm friends.
     */
    public Scene openRelationsPanel(Scene scene, int tab) {
        return CommandHandler.show(scene, 69, tab, 0);
    }

    public Scene openList(Scene scene, int tab, int arg) {
        return CommandHandler.show(scene, 62, tab, arg);
    }

    public Scene openAreaPanel(Scene scene, int tab) {
        return CommandHandler.show(scene, 63, tab, 0);
    }

    public Scene openTab(int tab) {
        return CommandHandler.show(null, 60, tab, 0);
    }

    /**
     * The portal map of the current map: MapView draws it on screen 98 once the server has
     * sent its tiles.
     */
    public Scene openMap(Scene scene) {
        // The map is loaded before the screen opens, so MapView has something to draw on the first
        // paint.
        MapView.getInstance().loadMap();
        if (scene == null)
            scene = ScreenManager.pushScreen(98, (byte) 3, new MapScreen());
        return CommandHandler.show(scene, 98, 0, World.getInstance().currentTile);
    }

    /**
     * Screen 98: MapView draws under the title, the arrow keys move its selection between the
     * portals, and closing the screen releases the map.
     */
    static class MapScreen extends Scene {
        MapScreen() {
            super(0, 0, 0, -1);
        }

        public void paint(Graphics g) {
            MapView.getInstance().drawMap(g);
            super.paint(g);
        }

        public void layout(int key, int code, int pointerX, int pointerY) {
            byte[] keys = GameStrings.keyCodeMap;
            // Code 0 is ignored. Key slots 4, 5, 2 and 3 become selections -1, -2, -3 and -4, and
            // every key still reaches super.layout.
            if (code != 0 && (code == keys[4] || code == keys[5] || code == keys[2] || code == keys[3]))
                MapView.getInstance().moveSelection(code == keys[4] ? -1 : code == keys[5] ? -2 : code == keys[2] ? -3 : -4);
            super.layout(key, code, pointerX, pointerY);
        }

        public void onRemove() {
            // The map is released before the scene's own removal runs.
            MapView.getInstance().releaseMap();
            super.onRemove();
        }
    }

    public Scene showProgress(String text, String title, int icon, int help, boolean pinned, Callback base,
            Scene scene, String[] items) {
        // Returns the scene it was given, even when that is null.
        UnitStats.getInstance().openMenu(text, title, icon, help, pinned, base, scene, items);
        return scene;
    }

    /**
     * A yes/no menu; its yes (menu code 30) sets pendingConfirm and NetworkHandler.tick sends
     * packet (command id first).
     */
    public Dialog showConfirm(Scene scene, boolean pinned, String title, String text, Value[] packet) {
        GameScreen2 screen = GameScreen2.getInstance();
        // The packet is stored before the flag is cleared, so NetworkHandler never finds the flag
        // set with the old packet.
        this.pendingPacket = packet;
        pendingConfirm = false;
        // A scene that is passed in is wrapped as it is; no menu is opened for it.
        if (scene == null)
            scene = ScreenManager.showMenu(title, text, screen.key + 30, -1, pinned, screen, null);
        return new Dialog(scene);
    }

    /**
     * Type 0 a text line, 3 a heading line, 2 the input field 6005 with its prompt, 1 the end with
     * the answer's code.
     */
    public void showResult(int type, byte code, String message, Scene dialog) {
        // With no dialog, even a type-1 code is dropped and resultCode keeps its old value.
        if (dialog == null)
            return;
        if (type == 1) {
            this.resultCode = code;
            return;
        }
        // Type 2 reveals the field and then still falls through to append its prompt as a plain
        // line.
        if (type == 2)
            dialog.showWidget(6005);
        PagedTextItem text = (PagedTextItem) dialog.findWidget(6003);
        if (text != null)
            text.appendText(message, type == 3);
    }

    /**
     * The dialog's answers come here: FIRE closes it and, for an answer code, runs that code as
     * the game screen's dialog result (3000 + code), the typed text being its argument.
     */
    public void setupDialog(Scene dialog) {
        if (dialog == null)
            return;
        dialog.handler = this;
        // The field takes focus only when it exists and is visible. Otherwise the text 6003 does.
        dialog.setFocus(dialog.findWidget(6005) != null && dialog.findWidget(6005).isVisible() ? 6005 : 6003);
    }

    public void onEvent(int action, Widget source) {
        // Only actions 4 and 7 answer the dialog.
        if (action != 4 && action != 7)
            return;
        Widget field = source.owner instanceof Scene ? ((Scene) source.owner).findWidget(6005) : null;
        if (field != null && field.isVisible())
            GameState.pendingArg = new StringValue(((TextInputField) field).getText());
        ScreenManager.closeScreenById(6);
        if (this.resultCode > 0)
            GameScreen2.getInstance().onEvent(3000 + this.resultCode, source);
    }

    public void onMessage(String title, String text, int type) {
    }

    public void onData(DataInputStream stream) {
    }

    public void onStatus(String message) {
    }

    /**
     * The server's rows for panel id (its list id*1000+2), as answer to 1023: [1] short id,
     * [2] byte tab, [3] string title, then one string per row.
     */
    public void fillPanel(ValueTable data) {
        int id = data.getShort(1);
        // The loading state ends even when the panel has already been closed.
        GameScreen.setLoadingState(false, false);
        Scene panel = ScreenManager.findScreenById(id);
        if (panel == null)
            return;
        panel.setTitle(data.getString(3));
        // Values 0-3 are the header, so 7 values give 3 rows (4-6). Fewer than 4 values would make
        // the array size negative and throw.
        String[] rows = new String[data.values.size() - 4];
        for (int i = 0; i < rows.length; i++)
            rows[i] = data.getString(i + 4);
        // The list's id is derived from the screen id: panel 84 fills list 84002.
        ItemList list = (ItemList) panel.findWidget(id * 1000 + 2);
        if (list != null)
            list.setItems(rows);
    }

    /**
     * Appends to out without clearing it; only Creature instances are taken.
     */
    public void collectNotices(Vector entities, Vector out, boolean visibleOnly) {
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = (Entity) entities.elementAt(i);
            if (entity instanceof Creature && (!visibleOnly || entity.isVisible()))
                out.addElement(entity);
        }
    }

    /**
     * A map pixel point scaled to the 48x39 minimap bar.
     */
    public GameEvent toWorldPoint(GameEvent point) {
        World world = World.getInstance();
        // Math.max keeps a zero-sized map from dividing by zero. Division truncates: on a
        // 320-pixel-wide map, x 160 gives 24.
        return new GameEvent(point.x * 48 / Math.max(1, world.mapWidth * World.tileWidth),
                point.y * 39 / Math.max(1, world.mapHeight * World.tileHeight));
    }
}
