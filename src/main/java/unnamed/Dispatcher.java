package unnamed;

/**
 * The frame and service hub: start-up load, per-frame work, toasts, popup menus (screen 1) and
 * the interaction with a being once the player stands by it.
 */
public class Dispatcher implements Runnable {
    private static Dispatcher instance;
    public static long lastReport = 0L;
    /** Set by the network reader on its first failure; later failures are shown. */
    public static int retried = 0;
    /** The menu code a popup menu entry hands to its callback (GameScreen2.handleMenuCode). */
    public static final int MENU_CODE = 1789450000;
    private static final int LOADING_SPRITE = 5590000;
    /** Images of the game screen loaded while the start bar fills. */
    private static final int[] PRELOAD = { 5520000, 5530000, 5540000, 5550000, 5570000, 5580000, 4440000 };
    private static String pendingToast;
    private static String shownToast;
    private static Scene popup;
    /**
     * Read and written only while holding this object's lock. run clears it there and beginFrame
     * waits on it there.
     */
    private boolean loading = false;
    private int lastFrameCount = 0;
    public int fps = 0;

    public static Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public static void loadDefaults() {
        GameState.loadingWidget = Sprite.loadAt(LOADING_SPRITE, 0);
        if (GameState.loadingWidget != null) {
            GameState.loadingWidget.start(999000);
        }
        retried = 0;
        lastReport = System.currentTimeMillis();
        MenuManager.loadSettings();
    }

    public static void startServices() {
        GameContext.getContext(true);
    }

    /**
     * Runs the start-up load on its own thread so the load screen shows; frames wait for it in
     * beginFrame.
     */
    public void start() {
        this.loading = true;
        new Thread(this).start();
    }

    public void run() {
        // The badge counts as one step. With 7 images there are 8 steps: 12 % after the badge,
        // then 25, 37, 50 up to 100.
        int steps = PRELOAD.length + 1;
        try {
            Unit.loadBadge();
            GameScreen.getInstance().setLoadPercent(100 / steps);
            for (int i = 0; i < PRELOAD.length; i++) {
                Allocation.loadAndCacheImage(PRELOAD[i]);
                GameScreen.getInstance().setLoadPercent((i + 2) * 100 / steps);
            }
        } catch (Exception e) {
        }
        GameScreen.getInstance().setLoadPercent(100);
        synchronized (this) {
            this.loading = false;
            // Wakes beginFrame at once instead of waiting out its 100 ms.
            notifyAll();
        }
    }

    public void processFrame() {
        String text;
        // Taken and cleared under the class lock, since showToast may run on another thread.
        synchronized (Dispatcher.class) {
            text = pendingToast;
            pendingToast = null;
        }
        if (text != null) {
            ScreenManager.showToast(text);
            shownToast = text;
        }
        // Once the toast has closed, the same text may be shown again.
        if (UnitStats.getInstance().closeExpired(50) && shownToast != null) {
            shownToast = null;
        }
    }

    /**
     * Once a second: the frame rate, shown in the top band in debug mode.
     */
    public void reportStats() {
        // This is a rate only because the method runs once a second.
        this.fps = GameScreen.frameCount - this.lastFrameCount;
        this.lastFrameCount = GameScreen.frameCount;
        if (GameScreen2.debugMode) {
            Runtime runtime = Runtime.getRuntime();
            // Free and total memory are shown in kilobytes (integer division by 1024).
            GameState.topText = new StringBuffer().append("FPS ").append(this.fps).append(" Mem ")
                .append(runtime.freeMemory() / 1024).append("/").append(runtime.totalMemory() / 1024)
                .append("K").toString();
        }
    }

    public void beginFrame() {
        synchronized (this) {
            while (this.loading) {
                try {
                    // The timed wait rechecks the flag even without a notify. An interrupt is
                    // ignored and the loop goes on waiting.
                    wait(100L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void endFrame() {
        GameScreen.frameCount++;
    }

    /**
     * May be called from any thread; the toast opens on the loop thread. Without replace, a text
     * already on screen is not shown again (the network reader repeats its error every pass).
     */
    public static void showToast(String text, boolean replace) {
        if (text == null) {
            return;
        }
        synchronized (Dispatcher.class) {
            // A repeat is suppressed only while toast screen 50 is open.
            if (!replace && text.equals(shownToast) && ScreenManager.findScreenById(50) != null) {
                return;
            }
            // A newer text overwrites one that is not yet shown, so only the last text per frame
            // appears.
            pendingToast = text;
        }
    }

    /**
     * Opens a popup menu on screen 1. x, y below 0 place it by align: 1 above the soft keys, 2 in
     * the middle of the screen.
     */
    public static Scene showMenu(int x, int y, int align, int selected, String[] items, Callback callback) {
        Scene menu = ScreenManager.showMenu("", "", MENU_CODE, -1, false, callback, items);
        // Recorded even when null, so closeAll does not touch an older menu.
        popup = menu;
        if (menu == null) {
            return null;
        }
        ItemList list = (ItemList) menu.findWidget(1006);
        if (list == null) {
            return menu;
        }
        // A value of 0 or below keeps the list's default selection.
        if (selected > 0) {
            list.setSelectedIndex(selected);
        }
        UnitStats stats = UnitStats.getInstance();
        if (y < 0) {
            // Any align other than 1 centres. With a 320 screen, a 100 menu and a 16 font: align 1
            // gives 204, otherwise 110.
            y = align == 1 ? GameScreen.screenHeight - stats.menuHeight - GameStrings.fontHeight
                : (GameScreen.screenHeight - stats.menuHeight) >> 1;
        }
        stats.place(y, menu);
        if (x >= 0) {
            // Shifts the menu so that the list's left edge lands on x.
            stats.moveBy(x - list.x, 0, menu);
        }
        return menu;
    }

    /**
     * Replaces the open menu by a sub menu, offset by x, y from where the menu was.
     */
    public static Scene showSubMenu(int x, int y, int align, String[] items, Callback callback) {
        Scene parent = ScreenManager.findScreenById(1);
        int px = -1;
        int py = -1;
        // Without an open parent, -1 lets showMenu place the sub menu by align.
        if (parent != null && parent.findWidget(1006) != null) {
            px = parent.findWidget(1006).x + x;
            py = UnitStats.getInstance().menuTop + y;
        }
        return showMenu(px, py, align, 0, items, callback);
    }

    /**
     * Closes the open popup menu; a dialog that its entry opened on screen 1 in its place stays.
     */
    public static void closeAll() {
        // Closes screen 1 only while it is still this popup.
        if (popup != null && ScreenManager.findScreenById(1) == popup) {
            ScreenManager.closeScreenById(1);
        }
        popup = null;
    }

    /**
     * The text chosen in the open popup menu, or "" when none is open. Sub menus replace their
     * parent, so whatever the level, the one open menu answers.
     */
    public String getSelectedText(int level) {
        Scene menu = ScreenManager.findScreenById(1);
        if (menu == null || menu.findWidget(1006) == null) {
            return "";
        }
        return ((ItemList) menu.findWidget(1006)).getSelectedText();
    }

    /**
     * "Bạn" on a player: asks him to be a friend (request 1056, kind 3, as trade is kind 1).
     */
    public void requestFriend(int playerId, String name) {
        ValueTable.getInstance().sendCommand(1056, new ShortItem((short) 3), new IntValue(playerId));
        ScreenManager.showToast(GameStrings.actionLabels[23] + ": " + name);
    }

    /**
     * The player, standing by the being, interacts with it: talks to an NPC (2032), attacks a
     * monster with the first slot of the shortcut bar, opens a player's menu, shows a pet. Returns false when
     * nothing was started.
     */
    public static boolean dispatch(Entity target) {
        Castle player = Resources.player;
        // Acting on no target, or on the player, does nothing.
        if (target == null || player == null || target == player) {
            return false;
        }
        // Turns the player toward the target before any action.
        player.setState(0, Entity.getDirection(player, target));
        switch (target.entityType) {
            case 4:
                ValueTable.getInstance().sendCommand(2032, new ShortItem((short) 0), new ShortItem((short) 0),
                        new IntValue(target.getId()), new ShortItem((short) 0), new ByteValue((byte) 0),
                        new ByteValue((byte) 102), new StringValue(""));
                return true;
            case 8:
                if (target.isDead(false)) {
                    return false;
                }
                // Slot 28 is the first position of the shortcut bar.
                CommandHandler.getInstance().useSlot(28);
                return true;
            case 64:
                // Maps that forbid party work (as "Kiểm tra đội" checks) give the short menus: 4, without
                // the challenge, where PK is forbidden too (flag 0x1, GameLogic's messages[16]), else 5.
                int flags = World.getInstance().worldFlags;
                // Flags 0x80001 touch 0x280000 and have bit 0x1 set, so they give menu 4.
                GameScreen2.getInstance().showMenu((flags & 0x280000) == 0 ? 3 : (flags & 0x1) != 0 ? 4 : 5);
                return true;
            case 2:
                UnitStats.getInstance().show(null, 0, 0, target.getId());
                return true;
        }
        return false;
    }

    /**
     * Sets a unit riding (or not), stands its pet beside it again and puts it in the given state.
     */
    public static void dispatch(int state, boolean riding, Entity entity) {
        if (entity == null) {
            return;
        }
        if (entity instanceof Unit) {
            Unit unit = (Unit) entity;
            // hasOffset follows the riding flag.
            unit.hasOffset = riding;
            if (unit.linkedUnit != null) {
                // The linked unit is pointed at this unit again, so it follows its new position.
                unit.linkedUnit.setTarget(unit);
            }
        }
        // A direction of -1 is passed.
        entity.setState(state, -1);
    }

    /**
     * The sequence of a being's state seen from its facing: three per state (down, side, up);
     * facing right is the side sequence mirrored.
     */
    public static int facingSequence(int state, int facing, Sprite sprite) {
        if (sprite != null) {
            // Only facing 1 sets the mirror flag; any other facing clears it.
            sprite.setFlag(2, facing == 1);
        }
        // State 2 facing 2 gives 8. Facing 1 gives 7, and so does any facing other than 0 or 2.
        return state * 3 + (facing == 2 ? 2 : facing == 0 ? 0 : 1);
    }

    public static Sprite loadSprite(int id, boolean play, ActionHost host) {
        Sprite sprite = Sprite.loadAt(id, 0);
        if (sprite != null && play) {
            sprite.start(999000);
        }
        return sprite;
    }
}
