package unnamed;

import java.util.Vector;

/**
 * The panels of the main menu and the shortcut bar. A panel is screen "/u<id>.ui"; its data is
 * asked with 1023 [short screen id, byte tab, int arg] and filled by the server's answer.
 */
public class CommandHandler {
    private static CommandHandler instance;

    public Value[] pendingTrade;

    public Scene pendingView;

    public int unreadCount;

    public String whisperTarget;

    public static CommandHandler getInstance() {
        if (instance == null) {
            instance = new CommandHandler();
        }
        return instance;
    }

    /**
     * Opens screen id unless scene is already given, and asks the server for its data.
     */
    public static Scene show(Scene scene, int id, int tab, int arg) {
        // The request goes out even for a scene that was passed in, so an open panel is asked for
        // fresh data.
        if (scene == null)
            scene = ScreenManager.openScreen(id);
        // The tab is cast to a byte, so values above 127 wrap to negative.
        ValueTable.getInstance().sendCommand(1023, new ShortItem((short) id), new ByteValue((byte) tab),
                new IntValue(arg));
        return scene;
    }

    public static void openMainPanel() {
        getInstance().openPanel(null, 0, 0, 0);
    }

    /**
     * Group 0 is the bag (84), 2 the xu shop (86), 5 the list of players to pick for a request
     * (89; tab 9 recruit, 2 challenge, 1 trade).
     */
    public Scene openPanel(Scene scene, int group, int tab, int arg) {
        // Group 5 gives screen 89.
        return show(scene, 84 + group, tab, arg);
    }

    public Scene openCombatSkills(Scene scene, int tab, int arg) {
        return show(scene, 90, tab, arg);
    }

    public Scene openLifeSkills(Scene scene, int tab) {
        return show(scene, 91, tab, 0);
    }

    public Scene openRanking(Scene scene, int tab) {
        return show(scene, 92, tab, 0);
    }

    public Scene openSettings(Scene scene) {
        // Unlike the other panels, settings send no request to the server.
        return scene != null ? scene : MenuManager.openScreen(93);
    }

    public Scene openChat(String label) {
        // Opening the chat counts as reading it.
        this.unreadCount = 0;
        Scene scene = MenuManager.openScreen(94);
        if (scene != null)
            scene.setTitle(label != null ? label : GameStrings.actionLabels[58]);
        return scene;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public void startWhisper(String name, String text) {
        this.whisperTarget = name;
        Scene scene = openChat(GameStrings.actionLabels[12] + " " + name);
        // Prefills the chat input 94003 when the screen has it.
        if (scene != null && scene.findWidget(94003) != null)
            ((TextInputField) scene.findWidget(94003)).setText(text);
    }

    /**
     * Sends a request to a player: kind 1 trade, 2 challenge.
     */
    public static void sendRequest(int playerId, int kind) {
        ValueTable.getInstance().sendCommand(1056, new ShortItem((short) kind), new IntValue(playerId));
    }

    public static Scene openScreen(Scene scene, int x, int y, int tab, int focusId) {
        if (scene != null) {
            scene.setPosition(x, y);
            scene.setFocus(focusId);
        }
        return scene;
    }

    /**
     * The icon of a shortcut: its code is the image id (8xxxxxx items, 9xxxxxx skills). With
     * create, a missing image gives the placeholder.
     */
    public static Allocation slotIcon(int code, boolean create) {
        // Without create, the code is used as it is even when no image resolves for it.
        if (create && (code <= 0 || Allocation.resolveImage(code, null) == null))
            return new Allocation(5610000);
        return new Allocation(code);
    }

    /**
     * Uses the skill or item on shortcut position code (28-35 the bar, 27 and 36-38 the other
     * keys): the checks show their messages, then GameLogic runs it and 1041 tells the server.
     */
    public void useSlot(int code) {
        Castle player = Resources.player;
        if (player == null || player.isDead(false))
            return;
        Vector shortcuts = Resources.getActiveList();
        // Walks from the end, and the first match returns, so a later shortcut with the same
        // position wins.
        for (int i = shortcuts.size() - 1; i >= 0; i--) {
            Value[] shortcut = (Value[]) shortcuts.elementAt(i);
            if (shortcut[1].getIntValue() != code)
                continue;
            Value[] row = null;
            // The category is taken from the shortcut's [0] by integer division: 9123456 / 1000000
            // = 9.
            int category = shortcut[0].getIntValue() / 1000000;
            if (category == 9) {
                row = Resources.findRowByKey(shortcut[3].getIntValue(), Resources.equipList);
            } else if (category == 8) {
                Registration item = Resources.findRegistrationByNumber(shortcut[3].getIntValue(), Resources.registrationList, true);
                if (item != null)
                    row = item.items;
            }
            // The selected being is the target that canPlace checks; a skill that needs one
            // and has none shows the wrong-target message.
            Entity target = Entity.getSelected() == player ? null : Entity.getSelected();
            // The target is stored on the player before the checks, so it stays set even when a
            // check stops the use.
            player.defaultTarget = target;
            // The checks run in this order, and each shows its own message. The no-target check
            // runs only when nothing is selected.
            if (row == null || !GameLogic.checkCooldown(row, true) || !player.canPlace(row, true)
                    || target == null && !GameLogic.canPerformAction(row, null, true))
                return;
            // When performMove returns true, nothing is executed or sent here.
            if (!GameLogic.performMove(player, target, row)) {
                GameLogic.executeAction(player, target, row);
                // A ByteValue at row[3] sends event kind 1; anything else sends kind 2.
                GameLogic.sendMoveEvent(row[3] instanceof ByteValue ? 1 : 2, player, target, row[1].getIntValue(),
                        row[2].getIntValue(), player.pixelX, player.pixelY);
            }
            GameScreen2.getInstance().refreshSlots();
            return;
        }
    }
}
