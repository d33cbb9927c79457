/*
 * Runs the main in-game screen as a single shared Scene. Each tick, layout turns key and pointer
 * input into HUD actions, player movement and menu openings. paint then draws, in order, the
 * world, a spotlight backdrop, party and target frames, a progress ring, minimap and clock, the
 * bottom HUD with its gauges and eight shortcut slots, flying item sprites, toasts and a countdown
 * overlay. Menus opened through Dispatcher come back via onEvent: a menu selection goes through a
 * chain of text handlers, and codes in the 3000s are dialog results built from this screen's key.
 * Many fields are static and shared with other code, such as the auto-hunt flags on Castle, the
 * message overlay, the progress percent, the auto timer and the auto-potion settings. onEnter has
 * to run before the slot widgets are used, because layoutWidgets places them and loadShortcuts
 * fills them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends Scene {
    public static boolean soundEnabled = true;

    public static boolean vibrationEnabled = true;

    public static boolean debugMode = false;

    public static boolean musicEnabled = true;

    public static int maxTeamSize = 6;

    public static int selectedSlot = -1;

    public static int currentLevel;

    public static int lastSelectedIndex = -1;

    public static int textSpeed = 1;

    public static int zoomLevel = 1;

    /**
     * Eight settings values that readAutoUse overwrites from a server table. The static block
     * below gives every index a value first, so code reading an index before the settings arrive
     * gets a zero or empty placeholder and not null.
     */
    public static Value[] autoPotion = new Value[8];

    static {
        // Auto-potion off until the settings come: [1] HP potion name, [2] its number, [3] its
        // threshold setting, [5]-[7] the same for MP.
        for (int i = 0; i < autoPotion.length; i++)
            autoPotion[i] = i % 4 == 1 ? (Value) new StringValue("") : new IntValue(0);
    }

    /**
     * Drawn by paintInfo under statusLine, one line height lower, in colorPalette[4], only while
     * it is not empty.
     */
    public static String hintLine = "";

    /**
     * Drawn by paintInfo in colorPalette[3] whenever it is not empty; when it is empty, hintLine
     * moves up into its row.
     */
    public static String statusLine = "";

    /**
     * Title given to the screen-6 dialog that onPacket opens again for packet kind 100.
     */
    public static String pendingTitle = "";

    /**
     * Null until layoutWidgets creates it from onEnter. Its size sets the HUD origin in
     * layoutOffsets[0] and [1], and paintHud draws it before anything else on the HUD.
     */
    public Allocation hudBackground;

    public Allocation frameImage = new Allocation(5520000);

    /**
     * HP gauge image. paintHud clips it from the top so that only the share matching current over
     * maximum HP shows.
     */
    private Allocation gaugeLeft = new Allocation(5540000);

    /**
     * MP gauge image, drawn 13 px right of the HP gauge and clipped the same way from the MP
     * ratio.
     */
    private Allocation gaugeRight = new Allocation(5550000);

    /**
     * Player direction indicator. paintHud picks sequence facing, or facing + 8 when the stance
     * digit is not 1, then resets the frame index to 0 after each paint.
     */
    private Sprite facingSprite = Sprite.loadDefault(5560000, 1);

    /**
     * Index layout: [0],[1] are the HUD origin computed by layoutWidgets; [2] is the slot row's y
     * offset; [3]..[10] are the x offsets of the eight shortcut slots (two groups of four, 22 px
     * apart); [11] is the x of label 3037; [12],[13] place the player level label.
     */
    private int[] layoutOffsets = { 0, 0, 22, 9, 31, 53, 75, 149, 171, 193, 215, 230, 17, 42 };

    /**
     * Player level digits, positioned by layoutWidgets from layoutOffsets[12] and [13] and updated
     * in every paintHud.
     */
    private DigitLabel playerLevel = new DigitLabel(5, 7, 2, 0, 0);

    /**
     * Level of castle.linkedUnit, drawn at a fixed (4, 22) inside the pet frame only while a
     * linked unit exists.
     */
    private DigitLabel petLevel = new DigitLabel(5, 7, 2, 0, 0);

    /**
     * Player tile column, set by refreshPosition and placed at (16, 81) by layoutWidgets.
     */
    public static DigitLabel cellXLabel = new DigitLabel(5, 7, 2, 0, 0);

    /**
     * Player tile row, set by refreshPosition and placed at (38, 81), beside cellXLabel.
     */
    public static DigitLabel cellYLabel = new DigitLabel(5, 7, 2, 0, 0);

    /**
     * Frame behind the linked unit's bars in the top-left corner, drawn by paintHud.
     */
    private Allocation petFrame = new Allocation(5570000);

    /**
     * Frame for each party row that paintParty draws.
     */
    private Allocation memberFrame = new Allocation(5580000);

    /**
     * Frame of the selected-entity panel that paintTopBar draws 137 px left of the right screen
     * edge.
     */
    private Allocation targetFrame = new Allocation(5530000);

    private Dispatcher dispatcher = Dispatcher.getInstance();

    private ActionHandler actionHandler = ActionHandler.getInstance();

    private NetworkHandler networkHandler = NetworkHandler.getInstance();

    /**
     * Mark for the 30-second housekeeping step in layout, which calls System.gc and rescrolls the
     * toast.
     */
    private long lastGcTime = System.currentTimeMillis();

    /**
     * Shared blink mark for paintInfo. It only moves forward once more than 800 ms have passed.
     */
    private static long lastInfoTime = System.currentTimeMillis();

    /**
     * Created on the first showToast and reused after that; paintToast draws it only when its
     * content width is positive.
     */
    private static PagedTextItem toastPopup;

    /**
     * Centered countdown set up by showCenterMessage. paintMessage lowers it once per second and
     * clears it to null when its tag's end condition holds.
     */
    public static DigitLabel messageOverlay;

    /**
     * Start of the current one-second step of messageOverlay. It moves forward by exactly 1000 per
     * step, so steps do not drift with frame timing.
     */
    public static long messageStartTime;

    /**
     * Percentage shown by paintProgressRing. Any negative value hides the ring, and 0 to 100 sets
     * how much of the bar is filled.
     */
    public static byte progressPercent = -1;

    /**
     * Zero turns the per-tick catch-up in updateTimers off. While it is nonzero and more than a
     * second behind the clock, each tick moves it one second forward through addTime.
     */
    private static long autoTimerCounter;

    /**
     * Holds the accumulate flag of the last addTime call: true after a catch-up step, false after
     * a direct set.
     */
    public static boolean timerPaused;

    /**
     * Title at [0] and the choices after it, kept by showChoices when widget 3011 does not exist
     * yet, then replayed and cleared by onEnter.
     */
    private String[] queuedChoices;

    public static byte difficulty = 0;

    public static int maxWidth = 320;

    /**
     * The single screen returned by getInstance.
     */
    private static GameScreen2 instance = null;

    /**
     * Flying item icons added by addSprite. updateSprites moves each one toward its tag/subTag
     * target and drops it once it is close enough.
     */
    private Vector sprites = new Vector();

    public static int selectedTab = 0;

    /**
     * Shadow image made once in onEnter, mirrored into four quadrants by paintBackdrop to form a
     * spotlight around the player.
     */
    public static Image backdropImage = null;

    public static long lastActivityTime = 0L;

    public static Sprite labelText = null;

    /**
     * Cached "H:MM" text that updateClock builds again at the start of each minute.
     */
    private static String clockText = null;

    /**
     * Class icons for party rows and the target panel. A class id c picks iconIds[(c - 1) % 8],
     * and that value times 10000 is the Allocation id.
     */
    private int[] iconIds = { 645, 633, 644, 634, 642, 635, 639, 641 };

    /**
     * Shared by paintParty and paintTopBar. Each caller sets its value and position right before
     * painting it.
     */
    private DigitLabel levelLabel = new DigitLabel(5, 7, 2, 0, 0);

    /**
     * Limits the automatic notice search in layout to once every 3 seconds while auto-hunting.
     */
    private long lastRequestTime = 0L;

    /**
     * Id of the creature autoAcceptNotice dispatched last, so the first pass of the next search
     * skips it.
     */
    private int lastNoticeId = 0;

    /**
     * Monster name chosen in handleAutoMenu. The messages[175] entry matches any level-200
     * creature in autoAcceptNotice.
     */
    private String huntName = "";

    /**
     * Entries of the last hunt menu. They are kept so that handleAutoMenu can recognise a choice,
     * and cleared once one is made.
     */
    private String[] huntNames;

    /**
     * Names from the last character list. handleCharacterMenu matches against them and then clears
     * them.
     */
    private String[] characterNames;

    /**
     * Gate for onPacket. It turns false after a kind-100 packet and true again as soon as screen 6
     * is no longer open.
     */
    boolean active = true;

    public GameScreen2() {
        super(0, 0, 0, -1);
    }

    /**
     * Creates the screen on the first call; every later call returns that same object.
     */
    public static GameScreen2 getInstance() {
        if (instance == null)
            instance = new GameScreen2();
        return instance;
    }

    /**
     * Entry sequence for the screen. The level label in slot 3037 is added before the base
     * onEnter; skill data is then loaded from the record store; layoutWidgets must place the eight
     * slots before loadShortcuts fills them; finally a forced refreshPosition fills the cell
     * labels even though the player has not moved.
     */
    public boolean onEnter() {
        CommandHandler.getInstance().pendingView = null;
        // A fresh label for slot 3037 with value 9. layoutWidgets later moves it next to the
        // shortcut row, using layoutOffsets[11].
        DigitLabel label = new DigitLabel(11, 16, 3, 8, "0");
        label.slot = 3037;
        label.setValue(9);
        addWidget(label);
        showWidget(3037);
        super.onEnter();
        onPrepare();
        GameLogic.loadData(true, RecordStoreUtil.readRecord(GameStrings.skillDataRecordName, 1));
        layoutWidgets();
        loadShortcuts();
        refreshPosition(true);
        // The shadow image is built only once and kept in a static field, so entering the screen
        // again reuses it.
        if (backdropImage == null)
            backdropImage = GraphicsUtil.createShadowImage(40, 40, 0);
        if (this.queuedChoices != null) {
            // Element 0 is the title and the rest are the choices, so {t, a, b} shows title t with
            // choices {a, b}. The queue is cleared afterwards so the choices are not shown twice.
            String[] choices = new String[this.queuedChoices.length - 1];
            System.arraycopy(this.queuedChoices, 1, choices, 0, this.queuedChoices.length - 1);
            showChoices(this.queuedChoices[0], choices);
            this.queuedChoices = null;
        }
        return true;
    }

    public void onResume() {
    }

    public void onPrepare() {
    }

    /**
     * Updates each entity from the last index down to 0. This order keeps the loop correct if an
     * update removes the current element from the vector.
     */
    private void tickAll(Vector entities) {
        for (int i = entities.size() - 1; i >= 0; i--)
            ((Entity) entities.elementAt(i)).update();
    }

    /**
     * duration is the timer, scaled by 10000 into progress; startX and startY are the start
     * position; targetX and targetY are the target stored in tag/subTag.
     */
    public void addSprite(int code, int duration, int startX, int startY, int targetX, int targetY) {
        TextItem item = new TextItem("", 0, 0);
        // The new slot follows the last sprite's slot while that is below 3999, for example 3105
        // gives 3106. With no sprites, or with a last slot of 3999, numbering starts again at
        // 3100. The assignment inside the condition is replaced in the else branch.
        if (this.sprites.size() > 0 && (item.slot = ((TextItem) this.sprites.lastElement()).getSlot()) < 3999) {
            item.slot++;
        } else {
            item.slot = 3100;
        }
        item.itemId = code;
        // The duration is kept scaled by 10000 in progress; startAnimation below gets the unscaled
        // value.
        item.progress = duration * 10000;
        item.tag = targetX;
        item.subTag = targetY;
        int size = this.sprites.size();
        int position = 0;
        // Only the first sprite at exactly the same start point moves the new one. The shift is 10
        // px per sprite counted from that one to the end: with 3 sprites and a match at index 1,
        // the new sprite starts 20 px right and 20 px up, clamped to the screen's right edge and
        // to the top.
        while (position <= size - 1) {
            TextItem other = (TextItem) this.sprites.elementAt(position);
            if (other.x == startX && other.y == startY) {
                // shift a sprite that would overlap an existing one
                startX += 10 * (size - position);
                startY -= 10 * (size - position);
                if (startX > GameScreen.screenWidth)
                    startX = GameScreen.screenWidth;
                if (startY < 0)
                    startY = 0;
                break;
            }
            position++;
        }
        item.x = (short) startX;
        item.y = (short) startY;
        item.setVisible(true);
        // The icon comes from the registration that matches the code.
        item.setIcon(Registration.findByCode(code));
        item.startAnimation(duration);
        this.sprites.addElement(item);
    }

    /**
     * Walks backwards because arrived sprites are removed during the loop.
     */
    private void updateSprites() {
        for (int i = this.sprites.size() - 1; i >= 0; i--) {
            TextItem item = (TextItem) this.sprites.elementAt(i);
            if (moveToward(item, item.tag, item.subTag))
                this.sprites.removeElement(item);
        }
    }

    /**
     * Eases the item a seventh of the way to its target each tick, plus dx % 2, which adds one
     * step in the direction of travel when the distance is odd. For example dx 70 moves 10, dx 15
     * moves 3, dx -15 moves -3. The arrival check uses the distance measured before this move, so
     * an item counts as arrived once both axes were under 10 px away, even if it has not reached
     * the point exactly.
     */
    private boolean moveToward(TextItem item, int targetX, int targetY) {
        int dy = targetY - item.y;
        int dx = targetX - item.x;
        item.x += dx / 7 + dx % 2;
        item.y += dy / 7 + dy % 2;
        if (Math.abs(dx) < 10 && Math.abs(dy) < 10)
            return true;
        return false;
    }

    /**
     * Runs one game tick. Fire on a focused HUD widget (focusId other than -1 and 3012) triggers
     * that widget's action and skips the rest of the frame.
     */
    public void layout(int keyState, int keyCode, int pointerX, int pointerY) {
        if (this.focusId != -1 && this.focusId != 3012 && keyCode == GameStrings.keyCodeMap[6]
                && GameScreen.actionCode != GameStrings.keyCodeMap[14]) {
            // Focused HUD widgets: 3004 opens the main panel, 3005 opens panel 0, 3009 and 3006
            // open menus 1 and 2, 3007 opens chat (preset to actionLabels[12] when messages are
            // unread), 3008 acts on the target, and 3013 cancels the guided path. Ids from 3028
            // upward are shortcut slots, where id % 1000 gives slot 28 to 35.
            if (this.focusId == 3004) {
                CommandHandler.openMainPanel();
            } else if (this.focusId == 3005) {
                this.actionHandler.openPanel(0);
            } else if (this.focusId == 3009) {
                showMenu(1);
            } else if (this.focusId == 3006) {
                showMenu(2);
            } else if (this.focusId == 3007) {
                CommandHandler.getInstance().openChat(
                        CommandHandler.getInstance().getUnreadCount() > 0 ? GameStrings.actionLabels[12] : null);
            } else if (this.focusId == 3008) {
                interactWithTarget();
            } else if (this.focusId == 3013) {
                GameState.player.cancelPath(true);
            } else if (this.focusId >= 3028)
                CommandHandler.getInstance().useSlot(this.focusId % 1000);
            return;
        }
        try {
            // In these states, for example a state code of 643 (643 / 10 is 64) or 124 (124 % 10
            // is 4), only key 0 and keyCodeMap[2] to [5] get through. Every other key is cleared
            // together with keyState, and the pointer is set to -1.
            if (GameScreen.stateCode / 10 == 64 || GameScreen.stateCode % 10 == 4) {
                if (keyCode != 0 && keyCode != GameStrings.keyCodeMap[2] && keyCode != GameStrings.keyCodeMap[3]
                        && keyCode != GameStrings.keyCodeMap[4] && keyCode != GameStrings.keyCodeMap[5]) {
                    keyCode = 0;
                    keyState = 0;
                }
                pointerY = pointerX = -1;
            }
            // While auto-hunting, the keyCodeMap[14] action stops the hunt. Otherwise, every 3
            // seconds and only when screen 103 is not open, the next notice is looked for.
            if (Castle.autoCount > 0)
                if (GameScreen.actionCode == GameStrings.keyCodeMap[14]) {
                    setAutoMode(false);
                } else if (System.currentTimeMillis() - this.lastRequestTime > 3000L
                        && ScreenManager.findScreenById(103) == null) {
                    this.lastRequestTime = System.currentTimeMillis();
                    autoAcceptNotice(true);
                }
            // Network, logout countdown, sprites and timers run before the player null check, so
            // they keep working while no player exists.
            this.networkHandler.tick();
            tickLogout();
            updateSprites();
            updateTimers();
            Castle castle = GameState.player;
            if (castle == null)
                return;
            byte mode = ActionHandler.getMode();
            // Creatures update before units, and both before the player.
            tickAll(GameState.creatureList);
            tickAll(GameState.unitList);
            castle.update();
            handleTurn(keyState, mode, castle);
            // Auto fight runs only in mode 0. In mode 1, while the running flag is set, party data
            // is requested for as long as fewer than 9 members are known.
            if (Castle.autoAttack && mode == 0)
                this.actionHandler.autoFight();
            if (mode == 1 && GameStrings.running && GameState.party.size() < 9)
                this.actionHandler.requestParty();
            // Key 1 opens menu 1. The selection is dropped first unless an auto-hunt is counting
            // runs.
            if (keyCode == GameStrings.keyCodeMap[1]) {
                if (Castle.autoCount <= 0)
                    GameState.selected = null;
                showMenu(1);
            } else {
                if (keyCode == GameStrings.keyCodeMap[6] && GameScreen.actionCode != GameStrings.keyCodeMap[14]) {
                    // While the player is dead, fire only acts on the revive list 3012. Choice 1
                    // first asks for confirmation, and case 8 of handleMenuCode then sends the
                    // same 1049 request with choice 1. Any other choice is sent straight away with
                    // loading shown.
                    if (GameState.player.isDead(false)) {
                        if (this.focusId == 3012) {
                            int choice = ((ItemList) findWidget(3012)).getSelectedIndex();
                            if (choice == 1) {
                                ScreenManager.showMenu("Xác nhận chọn "
                                        + ((ItemList) findWidget(3012)).getSelectedText(), "",
                                        offsetIndex((byte) 8), -1, false, this, null);
                                return;
                            }
                            ValueTable.getInstance().sendCommand(1049, new ShortItem((short) 1),
                                    new ByteValue((byte) choice), new IntValue(GameState.player.getId()));
                            GameScreen.setLoadingState(true, false);
                        }
                        return;
                    }
                    interactWithTarget();
                    return;
                }
                // Key 0 has a priority order: first it cancels a walking path when no auto-hunt is
                // counting; then it drops a selected entity that is not the player, if
                // Castle.flags2 has bit 0x10; otherwise it clears the selection (unless
                // auto-hunting) and opens menu 2.
                if (keyCode == GameStrings.keyCodeMap[0]) {
                    if (Castle.autoCount <= 0 && GameState.player.path != null) {
                        GameState.player.cancelPath(true);
                    } else if ((Castle.flags2 & 0x10) != 0 && Entity.getSelectedId() != -1
                            && Entity.getSelectedId() != GameState.player.getId()) {
                        Entity.setSelected(null);
                    } else {
                        if (Castle.autoCount <= 0)
                            GameState.selected = null;
                        showMenu(2);
                    }
                } else if (this.focusId == 3012) {
                    super.layout(keyState, keyCode, pointerX, pointerY);
                }
            }
            // Without force, the cell labels and marker change only when the player's position
            // actually changed.
            refreshPosition(false);
            // Every 30 seconds the garbage collector is called and the toast is scrolled again in
            // place; the empty text is ignored because rescroll is true.
            if (System.currentTimeMillis() - this.lastGcTime > 30000L) {
                this.lastGcTime = System.currentTimeMillis();
                System.gc();
                showToast("", true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mode 2 lets the player follow its path on its own. In other modes, input is ignored while
     * the revive list has focus or the player is dead; otherwise skills are checked first and
     * movement second.
     */
    private void handleTurn(int keyState, int mode, Castle castle) {
        if (mode == 2) {
            castle.followPath(-1);
        } else {
            if (this.focusId == 3012 || castle.isDead(false))
                return;
            GameLogic.triggerSkill(castle, keyState);
            boolean moved;
            // Keys move the player only when its action is not 6 and no path is queued. A queued
            // path or action 6 counts as moved, so the position is still checked.
            if (castle.action != 6 && (castle.path == null || castle.path.size() == 0)) {
                moved = castle.moveByKey(keyState);
            } else {
                moved = true;
            }
            // A changed position re-checks every shortcut slot's usable or greyed frame.
            if (moved && castle.updatePosition(false))
                refreshSlots();
            // In state 1, a player that did not move is set idle, and the camera is centered on
            // its pixel position every tick.
            if (castle.state == 1) {
                if (!moved)
                    castle.idle();
                World.getInstance().centerOn((short) castle.pixelX, (short) castle.pixelY, true);
            }
        }
    }

    private void paintHud(Graphics graphics) {
        int hudX = this.layoutOffsets[0];
        int hudY = this.layoutOffsets[1];
        this.hudBackground.draw(graphics, hudX, hudY, 0);
        Castle castle = GameState.player;
        if (castle == null)
            return;
        // The player's overlays sit in a row 13 px above shortcut slot 3028.
        paintStack(graphics, hudX, findWidget(3028).y - 3 - 10, castle);
        int level = castle.getLevel();
        int hp = castle.getIntValue(10);
        int maxHp = castle.getIntValue(11);
        int mp = castle.getIntValue(12);
        int maxMp = castle.getIntValue(13);
        int exp = castle.getIntValue(18);
        int maxExp = castle.getIntValue(19);
        short facing = castle.facing;
        // The tens digit of byte 6 selects the indicator set: 1 uses sequences 0 to 7 by facing,
        // any other value uses 8 to 15.
        int stance = castle.getByteValue(6) / 10;
        this.facingSprite.setSequenceKeepFrame(facing + ((stance == 1) ? 0 : 8));
        this.facingSprite.paint(GameScreen.screenWidth >> 1, GameScreen.screenHeight, graphics);
        this.facingSprite.setFrameIndex(0);
        graphics.setColor(255, 255, 0);
        int centerX = GameScreen.screenWidth >> 1;
        // The clip top is screenHeight - 8 - 32 * hp / maxHp, so a full bar shows all 32 px and
        // half HP shows the lower 16. Math.max keeps a zero maximum from dividing by zero.
        graphics.setClip(centerX - 16, GameScreen.screenHeight - 8 - 32 * hp / Math.max(maxHp, 1), 19, 40);
        this.gaugeLeft.draw(graphics, centerX - 16, GameScreen.screenHeight - 40, 0);
        graphics.setClip(centerX - 3, GameScreen.screenHeight - 8 - 32 * mp / Math.max(maxMp, 1), 19, 40);
        this.gaugeRight.draw(graphics, centerX - 3, GameScreen.screenHeight - 40, 0);
        graphics.setClip(hudX + 17, GameScreen.screenHeight - 4, 206, 2);
        // Experience is a 2 px yellow line, up to 206 px wide, 4 px above the bottom edge, with
        // its length scaled by scaleWidth.
        graphics.fillRect(hudX + 17, GameScreen.screenHeight - 4, scaleWidth(exp, maxExp, 206), 2);
        this.playerLevel.setValue(level);
        this.playerLevel.paint(graphics);
        // The linked unit's frame, HP and MP bars (19 x 3 px at y 8 and 14) and level are drawn
        // only while one is attached.
        if (castle.linkedUnit != null) {
            int petHp = castle.linkedUnit.getHealth();
            int petMaxHp = castle.linkedUnit.getMaxHealth();
            int petMp = castle.linkedUnit.getMana();
            int petMaxMp = castle.linkedUnit.getMaxMana();
            int left = 0;
            int barOffset = 17;
            int hpBarY = 8;
            int barWidth = 19;
            int barHeight = 3;
            int mpBarY = 14;
            this.petFrame.draw(graphics, left, 0, 0);
            GraphicsUtil.drawProgressBar(graphics, left + barOffset, hpBarY, barWidth, barHeight, petHp, petMaxHp,
                    GameStrings.colorPalette[3], 4079166, false);
            GraphicsUtil.drawProgressBar(graphics, left + barOffset, mpBarY, barWidth, barHeight, petMp, petMaxMp,
                    GameStrings.colorPalette[8], 4079166, false);
            this.petLevel.setValue(castle.linkedUnit.getLevel());
            this.petLevel.paint(graphics);
            (new Allocation(6730000)).draw(graphics, left, 2, 0);
        }
        // Restores the full clip after the gauge and bar clipping above.
        GraphicsUtil.resetClip(graphics);
    }

    /**
     * Draws at most six overlays (indices 0 to 5), 10 px apart, from the last index to the first.
     * Each overlay element is an Object[] whose [1] is the Allocation to draw.
     */
    private void paintStack(Graphics graphics, int left, int top, Entity entity) {
        int count = entity.overlays.size() - 1;
        if (count > 5)
            count = 5;
        for (; count >= 0; count--)
            ((Allocation) ((Object[]) entity.overlays.elementAt(count))[1]).draw(graphics, left + count * 10, top, 0);
    }

    /**
     * Scales value / max to a width in pixels. It returns the full width when value reaches max,
     * and 0 when value is 0 or below one pixel's share. Values above 999999 are divided by 1000 on
     * both sides so that width * value stays inside int range. Example: value 50, max 200, width
     * 206 gives 206 * 50 / 200 = 51.
     */
    private int scaleWidth(int value, int max, int width) {
        if (max <= value)
            return width;
        if (value == 0 || max / value > width) {
            return 0;
        }
        if (value > 999999) {
            value /= 1000;
            max /= 1000;
        }
        return width * value / max;
    }

    private void updateTimers() {
        long now = System.currentTimeMillis();
        // While the auto timer is set and more than a second old, it moves forward one second per
        // tick, which also sets timerPaused.
        if (autoTimerCounter != 0L && now - autoTimerCounter > 1000L)
            addTime(1000L, true);
        // Gathers the slots 3028 to 3035 that hold an item (tag 32) or equipment (tag 131072). A
        // slot leaves this list once an entry has updated it, so each slot shows at most one
        // cooldown per tick.
        if (GameState.cooldownList.size() > 0) {
            Vector cooldownSlots = new Vector();
            for (int i = 3028; i <= 3035; i++) {
                TextItem item = (TextItem) findWidget(i);
                if (item != null && (item.tag == 131072 || item.tag == 32))
                    cooldownSlots.addElement(item);
            }
            for (int i = GameState.cooldownList.size() - 1; i >= 0; i--) {
                Value[] entry = (Value[]) GameState.cooldownList.elementAt(i);
                // Entry layout used here: [22] start time, 0 meaning not started; [13] duration in
                // ms; [3] a ByteValue for equipment, whose id is then [1], otherwise the item id
                // itself.
                long startTime = ((NumericValue) entry[22]).value;
                if (startTime != 0L) {
                    int elapsed = (int) (now - startTime);
                    int duration = entry[13].getIntValue();
                    int remaining = Math.abs(duration) - elapsed;
                    if (entry[1] != null) {
                        int slotType = (entry[3] instanceof ByteValue) ? 131072 : 32;
                        int itemId = (entry[3] instanceof ByteValue) ? entry[1].getIntValue() : entry[3].getIntValue();
                        for (int j = cooldownSlots.size() - 1; j >= 0; j--) {
                            TextItem item = (TextItem) cooldownSlots.elementAt(j);
                            if (item != null && item.tag == slotType && item.itemId == itemId) {
                                if (remaining >= 0) {
                                    // Entries with duration -GameLogic.timeLimit keep the overlay
                                    // full instead of counting down.
                                    if (duration == -GameLogic.timeLimit) {
                                        item.progress = item.height;
                                    } else {
                                        // The overlay height shrinks with the time left. For
                                        // example duration 10000, 2500 ms elapsed and slot height
                                        // 40 gives remaining 7500 and progress 30.
                                        item.progress = remaining * item.height / duration;
                                    }
                                } else {
                                    // An expired entry hides the overlay (-1) and starts a 90000
                                    // animation on the slot.
                                    item.progress = -1;
                                    if (duration != -GameLogic.timeLimit)
                                        item.startAnimation(90000);
                                }
                                cooldownSlots.removeElement(item);
                            }
                        }
                    }
                    if (remaining >= 0)
                        continue;
                }
                // Reached for entries that never started or have expired. Their duration and start
                // are zeroed before the entry leaves the list, so the same Value objects read as
                // idle elsewhere.
                entry[13].setValue(0);
                entry[22].setValue(0);
                GameState.cooldownList.removeElement(entry);
            }
        }
    }

    /**
     * Re-checks the frame of every item or equipment shortcut; other slots are skipped.
     */
    public void refreshSlots() {
        for (int i = 3028; i <= 3035; i++) {
            TextItem item = (TextItem) findWidget(i);
            if (item != null && (item.tag == 131072 || item.tag == 32))
                refreshSlot(item, false);
        }
    }

    /**
     * Sets the icon of widget 3008 from the selection: 40006 when nothing is selected or the type
     * is 1, 40005 when the target has pending entries, and 40002 otherwise. A missing icon is
     * created first.
     */
    public void updateStatusIcon() {
        TextItem item = (TextItem) findWidget(3008);
        if (item == null)
            return;
        Allocation icon = item.getIcon();
        if (icon == null) {
            icon = new Allocation(40006);
            item.setIcon(icon);
        }
        Entity entity = Entity.getSelected();
        if (entity == null || entity.entityType == 1) {
            icon.setImageId(40006);
        } else if (entity.getPendingCount() > 0) {
            icon.setImageId(40005);
        } else {
            icon.setImageId(40002);
        }
    }

    /**
     * Picks a slot's normal or greyed frame. Equipment looks up its row by key, and items look up
     * their registration. The greyed id is the base id plus 90000000; taking the id modulo
     * 10000000 first removes any earlier offset, so 95560000 goes back to 5560000 and switching
     * works both ways. force is passed on to canAfford.
     */
    private void refreshSlot(TextItem item, boolean force) {
        Value[] values = null;
        if (item.tag == 131072) {
            values = GameState.findRowByKey(item.itemId, GameState.equipList);
        } else if (item.tag == 32) {
            Registration entry = GameState.findRegistrationByNumber(item.itemId, GameState.registrationList, false);
            if (entry != null) {
                // Items without flag 219 always show the normal frame and skip the canAfford check.
                if (!Registration.isValidNumber(219, entry.number)) {
                    Allocation icon = item.getIcon();
                    setFrame(item.getSlot(), icon, icon.imageId % 10000000);
                    return;
                }
                values = entry.items;
            }
        } else {
            return;
        }
        Allocation icon = item.getIcon();
        // slots that cannot be used get the greyed-out frame
        if (values != null && GameState.player.canAfford(values, force)) {
            setFrame(item.getSlot(), icon, icon.imageId % 10000000);
        } else {
            setFrame(item.getSlot(), icon, icon.imageId % 10000000 + 90000000);
        }
    }

    /**
     * Sets the image only when it differs.
     */
    private void setFrame(int slotId, Allocation icon, int frame) {
        if (icon.getImageId() != frame)
            icon.setImageId(frame);
    }

    /**
     * Sets the badge count, capped at 99, on each item slot holding itemId. A count of 0 also
     * greys the slot right away, while any other count re-checks it unless force is set.
     */
    public void updateItemCount(int itemId, boolean force) {
        int count = GameState.countByNumber(itemId);
        if (count > 99)
            count = 99;
        for (int i = 7; i >= 0; i--) {
            TextItem item = (TextItem) findWidget(3028 + i);
            if (item != null && item.tag == 32 && item.itemId == itemId) {
                item.badge = count;
                if (count == 0) {
                    Allocation icon = item.getIcon();
                    setFrame(3028 + i, icon, icon.imageId % 10000000 + 90000000);
                } else if (!force) {
                    refreshSlot(item, false);
                }
            }
        }
    }

    private void paintInfo(Graphics graphics) {
        long now = System.currentTimeMillis();
        // Text is drawn only once more than 400 ms have passed since lastInfoTime, and that mark
        // resets only after 800 ms. So the status and hint lines blink about 400 ms on and 400 ms
        // off, and widget 3003 flips visibility every frame of the on phase while messages are
        // unread.
        if (now - lastInfoTime > 400L) {
            short textY = (short) (GameScreen.screenHeight / 7 + 15);
            int margin = GameScreen.screenWidth / 5;
            // Right-aligned by the width of actionLabels[62] with a margin of a fifth of the
            // screen, for example 64 px on a 320 px screen. The first line sits a seventh of the
            // screen height plus 15 from the top.
            int textX = GameScreen.screenWidth - font.stringWidth(GameStrings.actionLabels[62]) - margin;
            if (CommandHandler.getInstance().getUnreadCount() > 0) {
                if (findWidget(3003).isVisible()) {
                    hideWidget(3003);
                } else {
                    showWidget(3003);
                }
            } else {
                hideWidget(3003);
            }
            if (!statusLine.equals("")) {
                GraphicsUtil.drawText(graphics, statusLine, textX, textY, GameStrings.colorPalette[3]);
                textY = (short) (textY + GameStrings.lineHeight);
            }
            if (!hintLine.equals(""))
                GraphicsUtil.drawText(graphics, hintLine, textX, textY, GameStrings.colorPalette[4]);
            if (now - lastInfoTime > 800L)
                lastInfoTime = now;
        }
    }

    public void resetCounter() {
        Unit.counter = 0;
    }

    /**
     * Layer order matters because later drawing covers earlier drawing. Nothing beyond the world
     * is drawn while World.loadState is 0. The base Scene paints its widgets over the HUD, and
     * sprites, toast, effects and the countdown come on top of those.
     */
    public void paint(Graphics graphics) {
        try {
            World.getInstance().paint(graphics);
            if (World.loadState == 0)
                return;
            paintBackdrop(graphics);
            paintParty(graphics);
            paintTopBar(graphics);
            paintProgressRing(graphics);
            int clockY = GraphicsUtil.drawMiniMap(graphics, GameState.markers);
            updateClock(System.currentTimeMillis());
            // The clock is right-aligned at the y returned by the minimap drawing, in green
            // (65280).
            GraphicsUtil.drawShadowText(graphics, clockText, GameScreen.screenWidth
                    - GameStrings.baseFont.stringWidth(clockText), clockY, 65280, 0);
            paintInfo(graphics);
            paintHud(graphics);
            super.paint(graphics);
            for (int i = 0; i < this.sprites.size(); i++)
                ((TextItem) this.sprites.elementAt(i)).paint(graphics);
            paintToast(graphics);
            // Widget 3003 also gets eliteSprite drawn 15 px below its position while it is
            // visible.
            Widget mailWidget = findWidget(3003);
            if (mailWidget != null && mailWidget.isVisible()) {
                GraphicsUtil.drawWidgetAt(GameState.eliteSprite, 0, mailWidget.x, mailWidget.y + 15, graphics);
            }
            GameLogic.drawEffect(graphics);
            paintMessage(graphics);
            // A focused HUD widget gets a two-pixel red frame for this frame only. Focus then goes
            // back to the revive list 3012 if it is visible, or to none otherwise.
            if (this.focusId != -1 && this.focusId != 3012) {
                graphics.setColor(16711680);
                Widget focused = findWidget(this.focusId);
                GraphicsUtil.resetClip(graphics);
                graphics.drawRect(focused.x, focused.y, focused.width, focused.height);
                graphics.drawRect(focused.x + 1, focused.y + 1, focused.width - 2, focused.height - 2);
                setFocus(findWidget(3012).isVisible() ? 3012 : -1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Darkens the screen apart from a square of twice the image's size near the player. The square
     * is centered horizontally on the player, its top is 1.5 image heights above the player's
     * raised screen point, and it is clamped to the screen. For example, a 40 x 40 image with the
     * player at screen x 100 covers x 60 to 140. Nothing is drawn when rangeLimit is -1.
     */
    private void paintBackdrop(Graphics graphics) {
        try {
            if (GameLogic.rangeLimit == -1 || backdropImage == null)
                return;
            int width = backdropImage.getWidth();
            int height = backdropImage.getHeight();
            if (GameState.player != null) {
                Castle castle = GameState.player;
                int screenX = World.getInstance().toScreenX(castle.pixelX);
                int screenY = World.getInstance().toScreenY(castle.pixelY)
                        - World.getInstance().getTileHeight(castle.pixelX, castle.pixelY);
                int left = screenX - width;
                if (left < 0) {
                    left = 0;
                } else if (left + width * 2 > GameScreen.screenWidth) {
                    left = GameScreen.screenWidth - width * 2;
                }
                int top = screenY - 3 * height / 2;
                if (top < 0) {
                    top = 0;
                } else if (top + height * 2 > GameScreen.screenHeight) {
                    top = GameScreen.screenHeight - height * 2;
                }
                // darken everything outside the spotlight
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, top);
                graphics.fillRect(0, top + height * 2, GameScreen.screenWidth, GameScreen.screenHeight
                        - (top + height * 2));
                graphics.fillRect(0, top, left, height * 2);
                graphics.fillRect(left + width * 2, top,
                        GameScreen.screenWidth - (left + width * 2), height * 2);
                // The same image fills the four quadrants, with transform 0 top-left, 2 top-right,
                // 1 bottom-left and 3 bottom-right.
                graphics.drawImage(backdropImage, left, top, 0);
                Sprite.drawRegion(graphics, backdropImage, 0, 0, width, height, 2, left + width, top,
                        0);
                Sprite.drawRegion(graphics, backdropImage, 0, 0, width, height, 1, left, top + height,
                        0);
                Sprite.drawRegion(graphics, backdropImage, 0, 0, width, height, 3, left + width, top
                        + height, 0);
                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rebuilds the text on the first call and at second 0 of each minute. The time is shifted by
     * 25200000 ms (seven hours) before taking the seconds of the day. Hours are not padded and
     * minutes are padded to two digits: 3725 seconds gives 3725 % 3600 = 125, which is under 600,
     * so a zero is added and the text is "1:02".
     */
    private static void updateClock(long millis) {
        if (millis / 1000L % 60L == 0L || clockText == null) {
            long seconds = (millis + 25200000L) / 1000L % 86400L;
            StringBuffer buffer = GraphicsUtil.appendLong(null, seconds / 3600L);
            GraphicsUtil.appendString(buffer, ":");
            if (seconds % 3600L < 600L)
                GraphicsUtil.appendLong(buffer, 0L);
            GraphicsUtil.appendLong(buffer, seconds % 3600L / 60L);
            clockText = buffer.toString();
        }
    }

    public boolean isGuideShown() {
        Widget popup = findWidget(3013);
        if (popup != null && popup.isVisible())
            return true;
        return false;
    }

    /**
     * Shows the guide panel 3013 with a caption row, a progress row and a cancel hint, but only
     * while the player has a non-empty path and totalSteps does not exceed its length. Otherwise
     * the panel is hidden.
     */
    public void showGuide(boolean show) {
        if (show && GameState.player.path != null && GameState.player.path.size() > 0) {
            ListElement panel = (ListElement) findWidget(3013);
            int size = GameState.player.path.size();
            int step = GameState.player.totalSteps;
            if (size - step < 0)
                return;
            showWidget(3013);
            panel.setItem(new TextItem("Đang dẫn đường", GameStrings.colorPalette[6], 0), 0);
            TextItem bar = new TextItem("", panel.getCellWidth(0), 12, 0, 0);
            // Percent is built from step and size. A step of 0 would divide by zero.
            bar.progress = (step - size) * 100 / step * 10;
            panel.setItem(bar, 1);
            panel.setItem(new TextItem("Phím phải huỷ", GameStrings.colorPalette[6], 0), 2);
        } else {
            hideWidget(3013);
        }
    }

    /**
     * Party rows appear only in a mode above 0 with more than one member, and only for members
     * other than the player, at most four of them. Rows are 33 px apart from y 30; columnWidth 0
     * keeps them all in one column.
     */
    private void paintParty(Graphics graphics) {
        if (GameState.player != null && ActionHandler.getMode() > 0 && GameState.party.size() > 1) {
            int myId = GameState.player.getId();
            int size = GameState.party.size();
            int top = 30;
            int left = 0;
            int drawn = 0;
            for (int i = 0; i < size && drawn < 4; i++) {
                // Member layout: [0] id, [2] level as a short, [3] max HP, [4] HP, [5] class, [6]
                // MP, [7] max MP. These are read as unsigned shorts, so a raw -1 becomes 65535.
                Value[] member = (Value[]) GameState.party.elementAt(i);
                if (member[0].getIntValue() != myId) {
                    short level = ((ShortItem) member[2]).value;
                    int hp = GraphicsUtil.toUnsignedShort(member[4].getIntValue());
                    int maxHp = GraphicsUtil.toUnsignedShort(member[3].getIntValue());
                    int mp = GraphicsUtil.toUnsignedShort(member[6].getIntValue());
                    int maxMp = GraphicsUtil.toUnsignedShort(member[7].getIntValue());
                    int classId = GraphicsUtil.toUnsignedShort(member[5].getIntValue());
                    // Current values are capped at the maximum so a bar never draws past full.
                    int shownHp = (hp > maxHp) ? maxHp : hp;
                    int shownMp = (mp > maxMp) ? maxMp : mp;
                    int barX = 22;
                    int hpBarY = 9;
                    int barWidth = 26;
                    int barHeight = 3;
                    int mpBarY = 16;
                    int levelX = 6;
                    int levelY = 25;
                    int iconX = 2;
                    int iconY = 5;
                    int rowHeight = 33;
                    int columnWidth = 0;
                    int rowY = rowHeight * drawn + top;
                    int rowX = columnWidth * drawn + left;
                    drawn++;
                    this.memberFrame.draw(graphics, rowX, rowY, 0);
                    GraphicsUtil.drawProgressBar(graphics, rowX + barX, hpBarY + rowY, barWidth, barHeight, shownHp, maxHp,
                            GameStrings.colorPalette[3], 4079166, false);
                    GraphicsUtil.drawProgressBar(graphics, rowX + barX, mpBarY + rowY, barWidth, barHeight, shownMp, maxMp,
                            GameStrings.colorPalette[8], 4079166, false);
                    this.levelLabel.setValue(level);
                    this.levelLabel.setPosition(rowX + levelX, levelY + rowY);
                    this.levelLabel.paint(graphics);
                    (new Allocation(this.iconIds[(classId - 1) % this.iconIds.length] * 10000)).draw(graphics,
                            rowX + iconX, iconY + rowY, 0);
                }
            }
        }
    }

    /**
     * Draws the selected entity's panel at the top right: up to six overlays at y 32 to the left
     * of screenWidth - 57, then the frame 80 px further left. Nothing is drawn without a
     * selection.
     */
    private void paintTopBar(Graphics graphics) {
        Entity entity = Entity.getSelected();
        if (entity == null)
            return;
        int frameX = GameScreen.screenWidth - 57;
        int barX = 6;
        int hpBarY = 9;
        int barWidth = 50;
        int barHeight = 3;
        int mpBarY = 16;
        int levelX = 39;
        int levelY = 22;
        int iconX = 59;
        int iconY = 5;
        int level = entity.getLevel();
        int hp = entity.getHealth();
        int maxHp = entity.getMaxHealth();
        int mp = entity.getMana();
        int maxMp = entity.getMaxMana();
        int classIndex = entity.getClassId() - 1;
        int shownHp = (hp > maxHp) ? maxHp : hp;
        int shownMp = (mp > maxMp) ? maxMp : mp;
        int count = entity.overlays.size() - 1;
        if (count > 5)
            count = 5;
        for (; count >= 0; count--)
            ((Allocation) ((Object[]) entity.overlays.elementAt(count))[1]).draw(graphics, frameX - count * 10 - 10, 32, 0);
        frameX -= 80;
        this.targetFrame.draw(graphics, frameX, 0, 0);
        // Each 50 px bar starts further right by the missing share, so 25 of 100 HP moves it 50 *
        // 75 / 100 = 37 px. Math.max keeps a zero maximum from dividing by zero.
        GraphicsUtil.drawProgressBar(graphics, frameX + barX + barWidth * (maxHp - shownHp) / Math.max(maxHp, 1), hpBarY, barWidth, barHeight,
                shownHp, maxHp, GameStrings.colorPalette[3], 4079166, false);
        GraphicsUtil.drawProgressBar(graphics, frameX + barX + barWidth * (maxMp - shownMp) / Math.max(maxMp, 1), mpBarY, barWidth, barHeight,
                shownMp, maxMp, GameStrings.colorPalette[8], 4079166, false);
        this.levelLabel.setValue(level);
        this.levelLabel.setPosition(frameX + levelX, levelY);
        this.levelLabel.paint(graphics);
        // A class id of 0 or less draws no icon.
        if (classIndex <= -1)
            return;
        (new Allocation(this.iconIds[classIndex % this.iconIds.length] * 10000)).draw(graphics,
                frameX + iconX, iconY, 0);
    }

    /**
     * Draws the ring from three parts: part 1 as the background, part 0 as the fill, clipped from
     * its left by the empty share, and part 2 as a marker at the fill edge. On a 320 px screen,
     * left is (320 - 152 + 56) >> 1 = 112. At 75% the empty width is 25 * 56 / 100 = 14, so the
     * fill shows from fillLeft + 14.
     */
    private static void paintProgressRing(Graphics graphics) {
        if (progressPercent >= 0) {
            Allocation[] parts = { new Allocation(6003), new Allocation(6004), new Allocation(6005) };
            int ringWidth = 76;
            int fillWidth = 56;
            int top = 40;
            int left = (GameScreen.screenWidth - (ringWidth << 1) + fillWidth) >> 1;
            parts[1].draw(graphics, left, top, 0);
            GraphicsUtil.saveClip(graphics);
            int emptyWidth = Math.abs(100 - progressPercent) * fillWidth / 100;
            int fillLeft = left + (ringWidth - fillWidth);
            graphics.setClip(fillLeft + emptyWidth, top, ringWidth - emptyWidth, parts[0].getHeight());
            parts[0].draw(graphics, fillLeft, top, 0);
            GraphicsUtil.restoreClip(graphics);
            parts[2].draw(graphics, fillLeft + emptyWidth - 2, top
                    + (parts[0].getHeight() - parts[2].getHeight()) / 2, 0);
        }
    }

    /**
     * Replaces any running overlay. value is the start of the countdown and code is its end rule,
     * which paintMessage reads from tag. The label is centered on the screen.
     */
    public static void showCenterMessage(int value, int code) {
        messageOverlay = new DigitLabel(30, 24, 0, 0, 0);
        messageOverlay.setValue(value);
        messageOverlay.tag = code;
        messageOverlay.setPosition((GameScreen.screenWidth - messageOverlay.width) >> 1,
                (GameScreen.screenHeight - messageOverlay.height) >> 1);
        messageStartTime = System.currentTimeMillis();
    }

    private void paintMessage(Graphics graphics) {
        if (messageOverlay != null) {
            int value = messageOverlay.getValue();
            // After each full second the count drops by one. At zero, tag 9 disappears on the next
            // second, tag 7 waits until the respawn timer state is nonzero, and any other tag
            // stays on screen at 0.
            if (System.currentTimeMillis() - messageStartTime > 1000L) {
                if (value > 0) {
                    messageOverlay.setValue(messageOverlay.getValue() - 1);
                    messageStartTime += 1000L;
                } else if (messageOverlay.tag == 9 || (messageOverlay.tag == 7 &&
                        Castle.respawnTimer.getState() != 0)) {
                    messageOverlay = null;
                    return;
                }
            }
            messageOverlay.paint(graphics);
        }
    }

    private void paintToast(Graphics graphics) {
        if (toastPopup != null && toastPopup.getContentWidth() > 0)
            toastPopup.paint(graphics);
    }

    /**
     * handleMenuCode returns true only for a menu selection with text. Dialog results return
     * false, so after one is handled this method still runs its source check: events from widget
     * 3001 end the auto mode, and any other event cancels a walking path.
     */
    public void onEvent(int action, Widget source) {
        int widgetId = source.getSlot();
        if (!handleMenuCode(action))
            if (widgetId == 3001) {
                setAutoMode(false);
            } else if (GameState.player.path != null) {
                GameState.player.cancelPath(true);
            }
    }

    /**
     * Code Dispatcher.MENU_CODE runs the selected menu text. Codes 3xxx are dialog results
     * relative to this screen. Cases that break clear pendingArg after sending, while those that
     * return keep it.
     */
    private boolean handleMenuCode(int code) {
        if (code == Dispatcher.MENU_CODE)
            return runSelectedItem();
        // Only codes 3000 to 3999 are dialog results; code % 1000 picks the case, so 3052 runs
        // case 52.
        if (code / 1000 == 3) {
            switch (code % 1000) {
                case 52:
                case 53:
                    // Cases 52 and 53 send the same command with byte 0 or 1.
                    ValueTable.getInstance().sendCommand(1170, new ShortItem((short)0), GameState.pendingArg,
                            new ByteValue((byte)(code % 1000 - 52)));
                    break;
                case 6:
                    Scene dialog = ScreenManager.findScreenById(1);
                    // Case 6 sends the values held by screen 1 with [2] set to 0. When field 1003
                    // is visible, its text goes into the last value. A 1023/55 request also
                    // records the send time in settingsMap under [3].
                    Value[] values = (Value[]) dialog.getData(2);
                    values[2].setValue(0);
                    if (dialog.findWidget(1003).isVisible())
                        ((StringValue) values[values.length - 1]).setText(dialog.findWidget(1003)
                                .getText());
                    ValueTable.getInstance().sendTargets(values, 0);
                    if (values[0].getIntValue() == 1023 && values[1].getIntValue() == 55)
                        GameState.settingsMap.put(new Integer(values[3].getIntValue()), new Long(
                                System.currentTimeMillis()));
                    return false;
                // The confirmation from interactWithTarget: choice byte 0 with the selected
                // entity's id.
                case 7:
                    ValueTable.getInstance().sendCommand(1049, new ShortItem((short)1), new ByteValue((byte)0),
                            new IntValue(Entity.getSelectedId()));
                    GameScreen.setLoadingState(true, false);
                    return false;
                // The confirmed revive choice 1 from layout, sent with the player's id.
                case 8:
                    ValueTable.getInstance().sendCommand(1049, new ShortItem((short)1), new ByteValue((byte)1),
                            new IntValue(GameState.player.getId()));
                    GameScreen.setLoadingState(true, false);
                    return false;
                case 9:
                    dialog = ScreenManager.findScreenById(1);
                    // The leaving dialog opened from handleGuildMenu. Index 0 and index 1 each
                    // store a deadline 10 seconds ahead in [1], a mode in [9] and the text in
                    // [10], which tickLogout then counts down. Index 2 opens a confirmation
                    // instead.
                    if (dialog != null)
                        switch (((ItemList) dialog.findWidget(1006)).getSelectedIndex()) {
                            case 0:
                                String text = "Đang rời khỏi trò chơi.._*2";
                                ActionHandler.getInstance().showProgress(text, "", 126, 126, false, null, dialog,
                                        null);
                                dialog.setValueAt(1, new NumericValue(System.currentTimeMillis() + 10000L));
                                dialog.setValueAt(9, new IntValue(1));
                                dialog.setValueAt(10, new StringValue(text));
                                dialog.hideWidget(1004);
                                break;
                            case 1:
                                text = "Chuẩn bị đổi nhân vật.._*2";
                                ActionHandler.getInstance().showProgress(text, "", 125, 125, false, null, dialog,
                                        null);
                                dialog.setValueAt(1, new NumericValue(System.currentTimeMillis() + 10000L));
                                dialog.setValueAt(9, new IntValue(2));
                                dialog.setValueAt(10, new StringValue(text));
                                dialog.hideWidget(1004);
                                break;
                            case 2:
                                this.actionHandler.showConfirm(null, true, "Mở thêm khoá", "",
                                        new Value[] { new IntValue(1205), new ShortItem((short)7) })
                                        .setHelpText("Thuyết minh khoá an toàn");
                                break;
                        }
                    return false;
                case 10:
                    ValueTable.getInstance().sendCommand(1023, new ShortItem((short)9));
                    ValueTable.getInstance().sendCommand(1023, new ShortItem((short)11),
                            new IntValue(GameState.player.getId()));
                    ScreenManager.closeScreenById(43);
                    return false;
                case 12:
                    this.actionHandler.openEvents();
                    return false;
                case 14:
                    this.actionHandler.viewPlayer(GameState.player.getId());
                    return false;
                case 21:
                    // Case 21 is the OK of the alert from handleFriendMenu, which set pendingArg
                    // to the selected id.
                    ValueTable.getInstance().sendCommand(1132, new ShortItem((short)26), GameState.pendingArg);
                    break;
                case 25:
                    ValueTable.getInstance().sendCommand(1107, new ShortItem((short)30), (IntValue)GameState.pendingArg);
                    break;
                case 26:
                    ValueTable.getInstance().sendCommand(1107, new ShortItem((short)25), (IntValue)GameState.pendingArg);
                    break;
                case 27:
                    ValueTable.getInstance().sendCommand(1107, new ShortItem((short)40),
                            (StringValue)GameState.pendingArg);
                    break;
                case 28:
                    ValueTable.getInstance().sendCommand(1107, new ShortItem((short)41),
                            (StringValue)GameState.pendingArg);
                    break;
                case 29:
                    ValueTable.getInstance().sendCommand(1157, new ShortItem((short)3),
                            new IntValue(GameState.player.getId()), GameState.pendingArg);
                    break;
                case 30:
                    ActionHandler.pendingConfirm = true;
                    return false;
                case 31:
                    ValueTable.getInstance().sendCommand(1158, new ByteValue((byte)6),
                            new IntValue(GameState.player.getId()), GameState.pendingArg);
                    break;
                case 39:
                    GameState.player.followPath(-1);
                    return false;
                case 40:
                    GameState.player.cancelPath(true);
                    return false;
                case 41:
                    ValueTable.getInstance().sendCommand(1518, new ByteValue((byte)1));
                    return false;
                case 46:
                    // Sends fields [1] and [4] to [8] of the pending trade with pendingArg. The
                    // trade is dropped afterwards whatever the answer.
                    ValueTable.getInstance().sendCommand(1403, new ShortItem((short)18),
                            new IntValue(CommandHandler.getInstance().pendingTrade[1].getIntValue()),
                            (IntValue)GameState.pendingArg,
                            new IntValue(0), new IntValue(CommandHandler.getInstance().pendingTrade[4].getIntValue()),
                            new ByteValue((byte)CommandHandler.getInstance().pendingTrade[5].getIntValue()), new IntValue(
                            CommandHandler.getInstance().pendingTrade[6].getIntValue()), new ByteValue(
                            (byte)CommandHandler.getInstance().pendingTrade[7].getIntValue()), new ByteValue(
                            (byte)CommandHandler.getInstance().pendingTrade[8].getIntValue()));
                    CommandHandler.getInstance().pendingTrade = null;
                    break;
                case 50:
                    this.actionHandler.openTab(1);
                    return false;
                case 54:
                    dialog = ScreenManager.findScreenById(1);
                    if (dialog != null) {
                        // List index 1 sends choice byte 0, and any other index sends 1.
                        int choice = 1;
                        if (((ItemList) dialog.findWidget(1006)).getSelectedIndex() == 1)
                            choice = 0;
                        ValueTable.getInstance().sendCommand(1175, new ByteValue((byte)1), new ByteValue((byte)choice));
                    }
                    return false;
                case 55:
                    ValueTable.getInstance().sendCommand(1176, new ByteValue((byte)4), GameState.pendingArg);
                    break;
                default:
                    break;
            }
            // Only cases that break reach this line, so cases that return keep pendingArg for
            // later use.
            GameState.pendingArg = null;
        }
        return false;
    }

    /**
     * Turns a small offset into a dialog result code relative to this screen's key; handleMenuCode
     * reads code % 1000.
     */
    private int offsetIndex(byte offset) {
        return this.key + offset;
    }

    public void apply(int code, Callback callback) {
        // Codes 28 to 35 also focus the matching slot widget, for example 28 - 27 + 3028 - 1 =
        // 3028. The slot is used whatever the code.
        if (27 < code && code < 36)
            setFocus(code - 27 + 3028 - 1);
        CommandHandler.getInstance().useSlot(code);
    }

    /**
     * Menus 1 and 2 are the main and social menus; 3 to 5 are target menus shown with style 2.
     * Their labels come back through runSelectedItem.
     */
    public void showMenu(int menu) {
        if (menu == 1) {
            Dispatcher.showMenu(-2, -2, 1, 0, new String[] {
                    GameStrings.actionLabels[106], GameStrings.actionLabels[63], GameStrings.uiLabels[52],
                    GameStrings.uiLabels[73], GameStrings.uiLabels[92], GameStrings.actionLabels[115], GameStrings.actionLabels[31],
                    GameStrings.actionLabels[58] }, this);
        } else if (menu == 2) {
            Dispatcher.showMenu(-2, -2, 1, 0, new String[] { GameStrings.actionLabels[50],
                    GameStrings.uiLabels[17], GameStrings.actionLabels[81], GameStrings.actionLabels[119],
                    GameStrings.uiLabels[89], GameStrings.actionLabels[145] }, this);
        } else if (menu == 3) {
            String[] items = { GameStrings.actionLabels[2], GameStrings.actionLabels[23],
                    GameStrings.actionLabels[12], GameStrings.actionLabels[22],
                    GameStrings.uiLabels[153], GameStrings.actionLabels[20],
                    GameStrings.actionLabels[72], GameStrings.uiLabels[12], "" };
            // The last target entry depends on friendRule: its last four digits are a level
            // threshold, and the next digit decides what lower levels see. For example, with 30050
            // a level of 50 or more gives uiLabels[56], while lower levels get an empty entry
            // because 30050 / 10000 % 10 is 3, not 0.
            if (GameState.player.getLevel() >= Castle.friendRule % 10000) {
                items[8] = GameStrings.uiLabels[56];
            } else if (Castle.friendRule / 10000 % 10 == 0) {
                items[8] = GameStrings.uiLabels[55];
            }
            Dispatcher.showMenu(-2, -2, 2, 0, items, this);
        } else if (menu == 4) {
            Dispatcher.showMenu(-2, -2, 2, 0, new String[] { GameStrings.actionLabels[2],
                    GameStrings.actionLabels[12], GameStrings.actionLabels[20] }, this);
        } else if (menu == 5) {
            Dispatcher.showMenu(-2, -2, 2, 0, new String[] { GameStrings.actionLabels[2],
                    GameStrings.actionLabels[12], GameStrings.uiLabels[153],
                    GameStrings.actionLabels[20] }, this);
        }
    }

    private boolean runSelectedItem() {
        // An empty selection means nothing was chosen, and the event is not treated as a menu
        // selection.
        String command = this.dispatcher.getSelectedText(0);
        if (!command.equals("")) {
            dispatchCommand(command);
            return true;
        }
        return false;
    }

    private void dispatchCommand(String command) {
        // Handlers are tried in order and the first that returns true ends the chain. The hunt and
        // character handlers come first, so a dynamic name that matches a fixed label is taken as
        // a name.
        if (handleAutoMenu(command) || handleCharacterMenu(command) || handleMainMenu(command) || handleItemMenu(command) || handleMiscMenu(command) ||
                handleSocialMenu(command) || handleGuildMenu(command) || handleFriendMenu(command));
    }

    /**
     * Handles the labels of menu 1. Each one either acts and closes every menu, or builds a
     * submenu whose labels are handled by the following handlers.
     */
    private boolean handleMainMenu(String command) {
        String[] items = null;
        if (command.equals(GameStrings.actionLabels[106])) {
            CommandHandler.getInstance().openPanel(null, 0, 0, 0);
        } else if (command.equals(GameStrings.actionLabels[63])) {
            items = new String[] { GameStrings.actionLabels[107],
                    GameStrings.uiLabels[47], GameStrings.uiLabels[48],
                    GameStrings.uiLabels[60], GameStrings.uiLabels[66],
                    GameStrings.actionLabels[17], GameStrings.uiLabels[28],
                    GameStrings.uiLabels[12] };
        } else if (command.equals(GameStrings.uiLabels[52])) {
            ShopHandler.getInstance().open(null, 0, 0, 0);
        } else if (command.equals(GameStrings.uiLabels[73])) {
            // The map is blocked with a toast when world flag 0x80000 or 0x200000 is set. In modes
            // above 0 the team dialog opens instead.
            if ((World.getInstance().worldFlags & 0x80000) != 0 || (World.getInstance().worldFlags & 0x200000) != 0) {
                ScreenManager.showToast(GameStrings.messages[599]);
            } else if (ActionHandler.getMode() > 0) {
                this.networkHandler.showTeamDialog(null, -1, 0, 2);
            } else {
                this.actionHandler.openMap(null);
            }
        } else if (command.equals(GameStrings.uiLabels[92])) {
            // The state value picks the submenu: 0 gives two entries, other values of 4 or less
            // (negatives included) give nine entries with uiLabels[1], and higher values give
            // eight entries without it.
            byte rank = GameState.player.getStateValue();
            if (rank == 0) {
                items = new String[] { GameStrings.actionLabels[78],
                        GameStrings.actionLabels[68] };
            } else if (rank <= 4) {
                items = new String[] { GameStrings.actionLabels[105],
                        GameStrings.actionLabels[67], GameStrings.uiLabels[88],
                        GameStrings.uiLabels[1], GameStrings.actionLabels[11],
                        GameStrings.uiLabels[104], GameStrings.actionLabels[4],
                        GameStrings.actionLabels[68], GameStrings.actionLabels[100] };
            } else {
                items = new String[] { GameStrings.actionLabels[105],
                        GameStrings.actionLabels[67], GameStrings.uiLabels[88],
                        GameStrings.actionLabels[11], GameStrings.uiLabels[104],
                        GameStrings.actionLabels[4], GameStrings.actionLabels[68],
                        GameStrings.actionLabels[100] };
            }
        } else if (command.equals(GameStrings.actionLabels[115])) {
            items = new String[] { GameStrings.uiLabels[79],
                    GameStrings.uiLabels[53], GameStrings.uiLabels[86],
                    "Bảng xếp hạng", "Nông trường trang viên" };
        } else if (command.equals(GameStrings.actionLabels[31])) {
            items = new String[] { GameStrings.uiLabels[103],
                    GameStrings.uiLabels[69], GameStrings.uiLabels[67] };
        } else if (command.equals(GameStrings.actionLabels[58])) {
            CommandHandler.getInstance().openChat((CommandHandler.getInstance().getUnreadCount() > 0) ? GameStrings.actionLabels[12] : null);
        } else {
            return false;
        }
        // With a submenu built, the other menus stay open under it; otherwise everything is
        // closed.
        if (items != null) {
            Dispatcher.showSubMenu(0, 0, 1, items, this);
            return true;
        }
        Dispatcher.closeAll();
        return true;
    }

    /**
     * Handles submenu labels and opens the matching panel or dialog. Only uiLabels[88] builds a
     * further submenu.
     */
    private boolean handleItemMenu(String command) {
        String[] items = null;
        if (command.equals(GameStrings.actionLabels[107])) {
            this.actionHandler.openPlayerPanel(null, 0, 0, new IntValue(GameState.player.getId()));
        } else if (command.equals(GameStrings.uiLabels[47])) {
            this.actionHandler.openPlayerPanel(null, 0, 2, new IntValue(GameState.player.getId()));
        } else if (command.equals(GameStrings.uiLabels[48])) {
            CommandHandler.getInstance().openCombatSkills(null, 1, 1);
        } else if (command.equals(GameStrings.uiLabels[60])) {
            CommandHandler.getInstance().openLifeSkills(null, 0);
        } else if (command.equals(GameStrings.uiLabels[66])) {
            CommandHandler.getInstance().openRanking(null, 0);
        } else if (command.equals(GameStrings.actionLabels[17])) {
            this.networkHandler.showTaskDialog(null, 1, 0);
        } else if (command.equals(GameStrings.uiLabels[28])) {
            this.actionHandler.openActivityPanel(null, 3, 0);
        } else if (command.equals(GameStrings.uiLabels[107])) {
            this.networkHandler.showInfoDialog(null, 0, 1, 0);
        } else if (command.equals(GameStrings.uiLabels[12])) {
            // Shows information on the selected entity, or on the player when nothing is selected.
            this.networkHandler.showInfoDialog(null, 0, 0, (GameState.selected != null) ? GameState.selected
                    .getId() : GameState.player.getId());
        } else if (command.equals(GameStrings.actionLabels[105])) {
            this.networkHandler.showGuildDialog(null, 0, 0);
        } else if (command.equals(GameStrings.actionLabels[67])) {
            this.networkHandler.showTreasuryDialog(null, 0);
        } else if (command.equals(GameStrings.uiLabels[88])) {
            items = new String[] { GameStrings.actionLabels[28],
                    GameStrings.actionLabels[26], GameStrings.actionLabels[144] };
        } else if (command.equals(GameStrings.uiLabels[1])) {
            CommandHandler.getInstance().openPanel(null, 5, 9, 0);
        } else if (command.equals(GameStrings.actionLabels[11])) {
            this.networkHandler.showGuildDialog(null, 10, 0);
        } else if (command.equals(GameStrings.uiLabels[104])) {
            this.networkHandler.showTeamDialog(null, 0, 0, 1);
        } else if (command.equals(GameStrings.actionLabels[4]) || command.equals(GameStrings.actionLabels[78])) {
            this.networkHandler.showGuildListDialog(null, 12);
        } else if (command.equals(GameStrings.actionLabels[68])) {
            this.networkHandler.showTerritoryDialog(null, 2, 0);
        } else if (command.equals(GameStrings.actionLabels[100])) {
            ValueTable.getInstance().sendCommand(1107, new ShortItem((short)3));
        } else if (command.equals(GameStrings.uiLabels[79])) {
            this.actionHandler.openRelationsPanel(null, 0);
        } else if (command.equals(GameStrings.uiLabels[53])) {
            this.networkHandler.showMentorDialog(null, 0);
        } else if (command.equals(GameStrings.uiLabels[86])) {
            // Opens screen 38 and then asks the server for its data.
            CommandHandler.openScreen(ScreenManager.openScreen(38), 0, 0, 0, 38002);
            ValueTable.getInstance().sendCommand(1132, new ShortItem((short)28));
        } else if (command.equals("Bảng xếp hạng")) {
            CommandHandler.getInstance().openRanking(null, 1);
        } else if (command.equals("Nông trường trang viên")) {
            ScreenManager.showToast("Chức năng này chưa mở, hãy đợi");
        } else if (command.equals(GameStrings.uiLabels[103])) {
            this.networkHandler.showTaskDialog(null, 22, 0);
        } else if (command.equals(GameStrings.uiLabels[69])) {
            this.actionHandler.openActivityPanel(null, 0, 0);
        } else if (command.equals(GameStrings.uiLabels[67])) {
            this.actionHandler.openActivityPanel(null, 2, 0);
        } else {
            return false;
        }
        if (items != null) {
            Dispatcher.showSubMenu(0, 0, 1, items, this);
            return true;
        }
        Dispatcher.closeAll();
        return true;
    }

    /**
     * Handles the remaining labels, each of which acts directly and closes all menus.
     */
    private boolean handleMiscMenu(String command) {
        if (command.equals(GameStrings.actionLabels[28])) {
            this.networkHandler.showResearchDialog(null, 31, 0, 0);
        } else if (command.equals(GameStrings.actionLabels[26])) {
            this.actionHandler.openList(null, 2, 37);
        } else if (command.equals(GameStrings.actionLabels[144])) {
            this.networkHandler.showResearchDialog(null, 34, 0, 0);
        } else if (command.equals(GameStrings.uiLabels[87])) {
            ItemViewer.show((short)228, 0, (short)0, (short)0, (short)0,
                    GameState.player.getId());
        } else if (command.equals(GameStrings.uiLabels[40])) {
            this.actionHandler.openRelationsPanel(null, 3);
        } else {
            return false;
        }
        Dispatcher.closeAll();
        return true;
    }

    /**
     * Handles the labels of menu 2 and its submenus.
     */
    private boolean handleSocialMenu(String command) {
        String[] items = null;
        if (command.equals(GameStrings.actionLabels[50])) {
            items = new String[] { GameStrings.actionLabels[9],
                    GameStrings.actionLabels[132] };
        } else if (GameStrings.uiLabels[17].equals(command)) {
            this.actionHandler.openSocial(0);
        } else if (command.equals(GameStrings.actionLabels[81])) {
            items = new String[] { GameStrings.actionLabels[79],
                    GameStrings.uiLabels[54], GameStrings.uiLabels[39] };
        } else if (command.equals(GameStrings.actionLabels[119])) {
            ValueTable.getInstance().sendCommand(1531, new ByteValue((byte)7));
        } else if (command.endsWith(GameStrings.uiLabels[89])) {
            if (GameState.player.getByteValue(41) == 1) {
                items = new String[] { GameStrings.actionLabels[133],
                        GameStrings.actionLabels[82], GameStrings.messages[443],
                        GameStrings.uiLabels[198], GameStrings.actionLabels[147],
                        GameStrings.uiLabels[170] };
            } else {
                items = new String[] { GameStrings.actionLabels[82],
                        GameStrings.messages[443], GameStrings.uiLabels[198],
                        GameStrings.actionLabels[147], GameStrings.uiLabels[170] };
            }
        } else {
            return false;
        }
        if (items != null) {
            Dispatcher.showSubMenu(0, 0, 1, items, this);
            return true;
        }
        Dispatcher.closeAll();
        return true;
    }

    private boolean handleGuildMenu(String command) {
        if (command.equals(GameStrings.actionLabels[9])) {
            // Below level 5 only a toast appears. Otherwise the four list buckets are emptied
            // before the 1508 request, so the opened panel starts with no stale entries.
            if (GameState.player.getLevel() >= 5) {
                this.actionHandler.listBuckets = new Vector[] { new Vector(),
                        new Vector(), new Vector(), new Vector() };
                ValueTable.getInstance().sendCommand(1508, new ByteValue((byte)1));
                GameScreen.setLoadingState(true, false);
                CommandHandler.getInstance().openPanel(null, 2, 1, 0);
            } else {
                ScreenManager.showToast("Bạn phải lên được lv 5 mới vào được thương thành！");
            }
        } else if (command.equals(GameStrings.actionLabels[132])) {
            this.networkHandler.openCityMenu();
        } else if (command.equals(GameStrings.actionLabels[79])) {
            this.actionHandler.openSocial(1);
        } else if (command.equals(GameStrings.uiLabels[54])) {
            this.actionHandler.openAreaPanel(null, 0);
        } else if (command.equals(GameStrings.uiLabels[39])) {
            ScreenManager.showToast(GameStrings.messages[13]);
        } else if (command.equals(GameStrings.actionLabels[133])) {
            this.actionHandler.openTab(1);
        } else if (command.equals(GameStrings.actionLabels[82])) {
            CommandHandler.getInstance().openSettings(null);
        } else if (command.equals(GameStrings.messages[443])) {
            Dialog.showInput(GameStrings.messages[375], 100, 0, "", this);
        } else if (command.equals(GameStrings.uiLabels[198])) {
            this.actionHandler.openActivityPanel(null, 1, 0);
        } else if (command.equals(GameStrings.actionLabels[147])) {
            ValueTable.getInstance().sendCommand(2032, new ShortItem((short)0), new ShortItem((short)0),
                    new IntValue(150000), new ShortItem((short)0),
                    new ByteValue((byte)0), new ByteValue((byte)102),
                    new StringValue(""));
        } else if (command.equals(GameStrings.uiLabels[170])) {
            // The three choices come back as result key + 9, and case 9 of handleMenuCode acts on
            // the chosen index.
            ScreenManager.showMenu("", "", this.key + 9, -1, false, this, new String[] {
                    "Đăng nhập lại", "Đổi nhân vật", "Tài khoản thêm khoá" });
        } else {
            return false;
        }
        Dispatcher.closeAll();
        return true;
    }

    /**
     * Handles the target menus 3 to 5, all of which act on GameState.selected.
     */
    private boolean handleFriendMenu(String command) {
        if (command.equals(GameStrings.actionLabels[2])) {
            this.actionHandler.openPlayerPanel(null, 10, 0, new IntValue(GameState.selected
                    .getId()));
        } else if (command.equals(GameStrings.actionLabels[23])) {
            this.dispatcher.requestFriend(GameState.selected.getId(), GameState.selected
                    .getName());
        } else if (command.equals(GameStrings.actionLabels[12])) {
            CommandHandler.getInstance().startWhisper(GameState.selected.getName(), "");
        } else if (GameStrings.actionLabels[22].equals(command)) {
            if (GameState.selected != null)
                this.actionHandler.inviteToParty(new IntValue(GameState.selected.getId()));
        } else if (command.equals(GameStrings.uiLabels[153])) {
            if (GameState.selected != null) {
                CommandHandler.sendRequest(GameState.selected.getId(), 2);
            } else {
                CommandHandler.getInstance().openPanel(null, 5, 2, 0);
            }
        } else if (command.equals(GameStrings.actionLabels[20])) {
            if (GameState.selected != null) {
                ValueTable.getInstance().sendCommand(1056, new ShortItem((short)1),
                        new IntValue(GameState.selected.getId()));
            } else {
                CommandHandler.getInstance().openPanel(null, 5, 1, 0);
            }
        } else if (command.equals(GameStrings.actionLabels[72])) {
            // The alert's OK comes back as case 21, which sends pendingArg; that is why the id is
            // stored here.
            if (GameState.selected != null) {
                showAlert("", GameStrings.messages[272] + GameState.selected.getName(),
                        (byte)21, (byte)22);
                GameState.pendingArg = new IntValue(GameState.selected.getId());
            }
        } else if (command.equals(GameStrings.uiLabels[55])) {
            // These two are the entries that menu 3 adds according to friendRule.
            ValueTable.getInstance().sendCommand(1132, new ShortItem((short)4), new IntValue(GameState.selected
                    .getId()));
        } else if (command.equals(GameStrings.uiLabels[56])) {
            ValueTable.getInstance().sendCommand(1132, new ShortItem((short)1), new IntValue(GameState.selected
                    .getId()));
        } else {
            return false;
        }
        Dispatcher.closeAll();
        return true;
    }

    /**
     * With a usable target, types 2, 4 and 8 are refused when dead with nothing pending. A dead
     * type 64 with pending entries asks to help, and case 7 sends that request. Other types do
     * nothing. Live targets that pass go to World.dispatch. With no target, or a type-1 target,
     * the nearest entity is selected, and if none is found panel 0 opens at index 0.
     */
    public void interactWithTarget() {
        Entity target = Entity.getSelected();
        if (target != null && target.entityType != 1) {
            switch (target.entityType) {
                case 4:
                case 2:
                case 8:
                    if (target.getPendingCount() == 0 && target.isDead(false)) {
                        GameLogic.showMessage(GameStrings.messages[11]);
                        return;
                    }
                    break;
                case 64:
                    if (target.isDead(false)) {
                        if (target.getPendingCount() > 0) {
                            ScreenManager.showMenu("Bạn có muốn giúp đỡ [*6" + target.getName() +
                                    "]*0 không?",
                                    "", offsetIndex((byte)7), -1, false, this, null);
                        } else {
                            GameLogic.showMessage(GameStrings.messages[11]);
                        }
                        return;
                    }
                    break;
                default:
                    return;
            }
            World.getInstance().dispatch(target, null);
        } else if (!World.getInstance().selectNearest()) {
            this.actionHandler.panelIndex = 0;
            this.actionHandler.openPanel(0);
        }
    }

    /**
     * Looks for a level-200 creature that matches huntName, selects it and dispatches to it. The
     * first pass skips the creature chosen last time; if it finds nothing, a second pass resets
     * that mark, so a lone match like id 77 is taken again.
     */
    private boolean autoAcceptNotice(boolean retry) {
        if (!retry)
            this.lastNoticeId = 0;
        Vector notices = new Vector();
        this.actionHandler.collectNotices(GameState.creatureList, notices, true);
        for (int i = 0; i < notices.size(); i++) {
            Creature notice = (Creature)notices.elementAt(i);
            if (notice.getLevel() == 200 && (
                    this.huntName.equals(GameStrings.messages[175]) || this.huntName.equals(notice.getName())) &&
                    this.lastNoticeId != notice.getId()) {
                this.lastNoticeId = notice.getId();
                Entity.setSelected(notice);
                World.getInstance().dispatch(notice, null);
                return true;
            }
        }
        if (retry)
            return autoAcceptNotice(false);
        return false;
    }

    /**
     * Turning off clears the auto flags, cancels the path and hides panel 3001; the server is told
     * only if a run count was active. Turning on sets the count to 30 and sends the request,
     * unless a count is already running, in which case the panel is only refreshed. The flags
     * themselves are set later by setAutoCount.
     */
    public void setAutoMode(boolean show) {
        if (!show) {
            Castle.autoMode = Castle.autoAttack = false;
            GameState.player.cancelPath(true);
            hideWidget(3001);
            if (Castle.autoCount <= 0)
                return;
            Castle.autoCount = 0;
        } else {
            showAutoPanel(this, 3001);
            if (Castle.autoCount > 0)
                return;
            Castle.autoCount = 30;
            showAutoPanel(this, 3001);
        }
        ValueTable.getInstance().sendCommand(1040, new ByteValue((byte)16),
                new IntValue(show ? 1 : 0));
    }

    /**
     * Shows the hunt panel only while runs remain. The runs left are listed when below the
     * starting 30. The panel is sized to its text and aligned to the top right of the screen.
     */
    private void showAutoPanel(Scene screen, int widgetId) {
        if (Castle.autoCount <= 0)
            return;
        screen.showWidget(widgetId);
        PagedTextItem toast = (PagedTextItem)screen.findWidget(widgetId);
        toast.clear();
        toast.setSize(this.width, 0);
        String text = "*2" + this.huntName;
        if (Castle.autoCount < 30)
            text = text + "_Còn dư*2" + Castle.autoCount + "*0 lần";
        toast.appendLines(text + "_Ấn phím /5 huỷ");
        toast.setSize(toast.getContentWidth(), toast.getContentHeight());
        toast.setPosition(screen.width - toast.getContentWidth(), 0);
    }

    public void refreshPosition(boolean force) {
        if (GameState.player == null)
            return;
        // Updates the cell labels and moves the first marker's [1] and [2] to the player's world
        // point, either when the position changed or when forced.
        if (GameState.player.updatePosition(false) || force) {
            cellXLabel.setValue(GameState.player.tileCol);
            cellYLabel.setValue(GameState.player.tileRow);
            Vector markers = GameState.markers;
            if (markers != null && markers.size() > 0) {
                Value[] marker = (Value[])markers.elementAt(0);
                GameEvent tilePoint = World.getInstance().getCellPoint(GameState.player.tileCol,
                        GameState.player.tileRow);
                GameEvent worldPoint = this.actionHandler.toWorldPoint(tilePoint);
                marker[1] = new IntValue(worldPoint.x);
                marker[2] = new IntValue(worldPoint.y);
            }
        }
    }

    /**
     * Centers the HUD at the bottom of the screen and places the eight slots on one row at
     * layoutOffsets[3 + i]. With the default offsets they form two groups of four, 22 px apart.
     * Each slot starts with the empty icon 0, widgets 3004 to 3009 and 3036 are hidden, and the
     * cell labels get fixed positions.
     */
    private void layoutWidgets() {
        this.facingSprite.setSequenceKeepFrame(0);
        this.facingSprite.setFlag(1, true);
        this.hudBackground = new Allocation(4440000);
        int emptyIcon = 0;
        this.layoutOffsets[0] = (GameScreen.screenWidth - this.hudBackground.getWidth()) / 2;
        this.layoutOffsets[1] = GameScreen.screenHeight - this.hudBackground.getHeight();
        for (int i = 0; i < 8; i++) {
            TextItem slot = (TextItem)findWidget(3028 + i);
            slot.setPosition(this.layoutOffsets[0] + this.layoutOffsets[3 + i],
                    this.layoutOffsets[1] + this.layoutOffsets[2]);
            slot.setIcon(CommandHandler.slotIcon(emptyIcon, true));
        }
        ((DigitLabel)findWidget(3037))
                .setPosition(this.layoutOffsets[0] + this.layoutOffsets[11],
                        this.layoutOffsets[1] + this.layoutOffsets[2]);
        this.playerLevel.setPosition(this.layoutOffsets[0] + this.layoutOffsets[12],
                this.layoutOffsets[1] + this.layoutOffsets[13]);
        this.petLevel.setPosition(4, 22);
        for (int i = 0; i < 6; i++)
            hideWidget(3004 + i);
        hideWidget(3036);
        cellXLabel.setPosition(16, 81);
        cellYLabel.setPosition(38, 81);
    }

    /**
     * Fills slots from the active shortcut rows: [1] is the slot number 28 to 35 (widget 3000 +
     * n), [0] gives the icon and its millions digit the category (8 item, 9 equipment, for example
     * 8001234 is an item), and [3] is the id. Only widgets in state 2 are filled.
     */
    public void loadShortcuts() {
        Vector shortcuts = GameState.getActiveList();
        for (int i = 0; i < shortcuts.size(); i++) {
            Value[] shortcut = (Value[])shortcuts.elementAt(i);
            if (shortcut[1].getIntValue() >= 28 && shortcut[1].getIntValue() <= 35) {
                Widget widget = findWidget(3000 + shortcut[1].getIntValue());
                if (widget != null && widget.state == 2) {
                    TextItem slot = (TextItem)widget;
                    // Every field is reset first, so a slot that is skipped below keeps tag -1 and
                    // is ignored by the cooldown and frame checks.
                    slot.tag = -1;
                    slot.itemId = -1;
                    slot.progress = -1;
                    slot.badge = 0;
                    slot.setFlag(128, true);
                    slot.setIcon(CommandHandler.slotIcon(shortcut[0].getIntValue(), true));
                    int category = shortcut[0].getIntValue() / 1000000;
                    if (category == 8) {
                        slot.tag = 32;
                        int count = GameState.countByNumber(shortcut[3].getIntValue());
                        if (count > 99)
                            count = 99;
                        // The badge shows only for more than one item, capped at 99.
                        if (count > 1)
                            slot.badge = count;
                    } else if (category == 9) {
                        // Equipment no longer in the list stays reset but keeps its icon.
                        if (GameState.findRowByKey(shortcut[3].getIntValue(), GameState.equipList) == null)
                            continue;
                        slot.tag = 131072;
                    } else {
                        continue;
                    }
                    slot.itemId = shortcut[3].getIntValue();
                    refreshSlot(slot, false);
                }
            }
        }
    }

    /**
     * OK and cancel come back to handleMenuCode as key + okOffset and key + cancelOffset.
     */
    public void showAlert(String title, String text, byte okOffset, byte cancelOffset) {
        StringBuffer buffer = GraphicsUtil.appendString(null, title);
        GraphicsUtil.appendString(buffer, text);
        ScreenManager.showMenu(buffer.toString(), "", offsetIndex(okOffset),
                offsetIndex(cancelOffset), false, this, null);
    }

    /**
     * Builds the toast on first use and keeps its speed equal to textSpeed. The popup is placed 50
     * px above the bottom at its content height.
     */
    public void showToast(String text, boolean rescroll) {
        if (toastPopup == null)
            toastPopup = new PagedTextItem(GameScreen.screenWidth - 1, 50, 1000, 128, -1);
        int speed = textSpeed;
        if (toastPopup.getSpeed() != speed)
            toastPopup.setSpeed(speed);
        // rescroll re-scrolls the current text instead of replacing it.
        if (!rescroll) {
            toastPopup.clear();
            toastPopup.setText(text);
            toastPopup.start(speed);
        } else {
            toastPopup.scroll(0);
        }
        int contentHeight = toastPopup.getContentHeight();
        toastPopup.setSize(0, contentHeight);
        toastPopup.setPosition(0, GameScreen.screenHeight - contentHeight - 50);
    }

    public void onPacket(ValueTable packet) {
        // Once screen 6 has closed, packets are accepted again.
        if (ScreenManager.findScreenById(6) == null)
            this.active = true;
        if (!this.active)
            return;
        // Packet layout: [4] result code, [5] kind, [6] message, and for kind 3 [3] a maximum
        // input length, used only when positive.
        byte resultCode = packet.getByte(4);
        byte kind = packet.getByte(5);
        String message = packet.getString(6);
        // A screen 6 is pushed before the kind is checked, so kinds without a case still push one.
        Scene dialog = ScreenManager.pushScreen(6, (byte)1, new Scene(0, 0, 0, -1));
        switch (kind) {
            case 1:
                this.actionHandler.showResult(0, resultCode, message, dialog);
                break;
            case 2:
                this.actionHandler.showResult(3, resultCode, message, dialog);
                break;
            case 3:
                this.actionHandler.showResult(2, resultCode, message, dialog);
                short limit = packet.getShort(3);
                if (limit > 0)
                    ((TextInputField)dialog.findWidget(6005)).setMaxLength(limit);
                break;
            case 100:
                // Kind 100 blocks further packets until screen 6 closes and keeps [2] as
                // pendingArg. If the pushed dialog is not visible, screen 6 is opened again and
                // set up with pendingTitle.
                GameScreen.setLoadingState(false, false);
                this.active = false;
                this.actionHandler.showResult(1, resultCode, "", dialog);
                GameState.pendingArg = (Value) packet.values.elementAt(2);
                ScreenManager.closeScreenById(50);
                if (dialog.isVisible())
                    return;
                dialog = ScreenManager.openScreen(6);
                this.actionHandler.setupDialog(dialog);
                dialog.setTitle(pendingTitle);
                break;
        }
    }

    public void showChoices(String title, String[] choices) {
        PagedTextItem toast = (PagedTextItem)findWidget(3011);
        // If the widgets do not exist yet, the title and choices are queued, and onEnter shows
        // them later.
        if (toast == null) {
            if (choices != null) {
                this.queuedChoices = new String[choices.length + 1];
                this.queuedChoices[0] = title;
                System.arraycopy(choices, 0, this.queuedChoices, 1, choices.length);
            }
            return;
        }
        // A dead player with text or choices gets the frame, text and list shown, with focus on
        // the list. A null title stops here, after that step.
        if (GameState.player.isDead(false) &&
                (toast.getContentHeight() > 0 || choices != null)) {
            setWidgetVisible(3010, true);
            setWidgetVisible(3011, true);
            setWidgetVisible(3012, true);
            setFocus(3012);
        }
        if (title == null)
            return;
        toast.clear();
        toast.appendText(title);
        toast.setSize(0, toast.getContentHeight());
        ItemList list = (ItemList)findWidget(3012);
        list.setSelectedIndex(0);
        // The list is one cell per choice. The frame is the text height plus the list plus 15,
        // centered vertically; the shift binds after the minus. For example, text 30 and three 20
        // px cells give a 105 px frame at y 107 on a 320 px screen.
        list.setSize(0, list.cellHeight * (choices == null ? 0 : choices.length));
        list.setItems(choices);
        Widget frame = findWidget(3010);
        frame.height = toast.height + list.height + 15;
        frame.setPosition(0, GameScreen.screenHeight - frame.height >> 1);
        toast.setPosition(0, frame.y + 5);
        list.setPosition(0, toast.y + toast.height);
    }

    public void hideChoices() {
        PagedTextItem toast = (PagedTextItem)findWidget(3011);
        if (toast != null) {
            hideWidget(3010);
            hideWidget(3011);
            toast.clear();
            hideWidget(3012);
        }
    }

    /**
     * accumulate adds to the counter and marks it paused; otherwise the counter is set to millis.
     */
    public static void addTime(long millis, boolean accumulate) {
        // A catch-up call adds its step to the current value; a direct call replaces the value.
        if (accumulate) {
            autoTimerCounter += millis;
        } else {
            autoTimerCounter = millis;
        }
        timerPaused = accumulate;
    }

    /**
     * Tìm quái: the names of the wandering monsters around, all of them first; choosing one starts
     * the auto-hunt on it.
     */
    private boolean handleAutoMenu(String command) {
        if (command.equals(GameStrings.actionLabels[145])) {
            Vector names = new Vector();
            names.addElement(GameStrings.messages[175]);
            for (int i = 0; i < GameState.creatureList.size(); i++) {
                Creature creature = (Creature) GameState.creatureList.elementAt(i);
                // Each name is listed once, however many creatures share it.
                if (creature.getLevel() == 200 && !names.contains(creature.getName()))
                    names.addElement(creature.getName());
            }
            this.huntNames = new String[names.size()];
            names.copyInto(this.huntNames);
            Dispatcher.showSubMenu(0, 0, 1, this.huntNames, this);
            return true;
        }
        // A label counts as a hunt choice only while the list from the last hunt menu is kept.
        for (int i = 0; this.huntNames != null && i < this.huntNames.length; i++) {
            if (command.equals(this.huntNames[i])) {
                this.huntName = command;
                this.huntNames = null;
                Dispatcher.closeAll();
                setAutoMode(true);
                return true;
            }
        }
        return false;
    }

    /**
     * The leaving dialog (screen 1: [1] its deadline, [9] 1 log in again or 2 change character,
     * [10] its text) shows the seconds left; at the deadline 1 closes the session and opens the
     * login screen, 2 asks for the account's characters (1002 [byte 0]).
     */
    private void tickLogout() {
        Scene dialog = ScreenManager.findScreenById(1);
        if (dialog == null || !(dialog.getData(9) instanceof IntValue))
            return;
        // Whole seconds left, rounded up, so 2500 ms shows 3 and 1 ms shows 1. The number is
        // dropped from the text at zero.
        long left = (((NumericValue) dialog.getData(1)).value - System.currentTimeMillis() + 999L) / 1000L;
        String text = dialog.getData(10) + (left > 0 ? String.valueOf(left) : "");
        // The dialog is redrawn only when the text differs from the copy kept in [11].
        if (!text.equals(dialog.getData(11))) {
            dialog.setValueAt(11, text);
            ActionHandler.getInstance().showProgress(text, "", 126, 126, false, null, dialog, null);
            dialog.hideWidget(1004);
        }
        if (left > 0)
            return;
        int mode = dialog.getValueAt(9).getIntValue();
        ScreenManager.closeScreenById(1);
        if (mode == 2) {
            ValueTable.getInstance().sendCommand(1002, new ByteValue((byte) 0));
            return;
        }
        Network.session.socket.stop();
        GameState.reset();
        LoginScreen.open();
    }

    /**
     * The answer to 1002 [byte 0]: [1] count, then the characters' names, shown as a menu; the
     * chosen one is asked with 1002 [byte 1, name], and the server enters it as a login answer.
     */
    public void showCharacters(ValueTable table) {
        this.characterNames = new String[table.getInt(1)];
        for (int i = 0; i < this.characterNames.length; i++)
            this.characterNames[i] = table.getString(i + 2);
        Dispatcher.showMenu(-2, -2, 1, 0, this.characterNames, this);
    }

    private boolean handleCharacterMenu(String command) {
        for (int i = 0; this.characterNames != null && i < this.characterNames.length; i++) {
            if (command.equals(this.characterNames[i])) {
                // Clearing the names keeps later menu text from being taken as a character choice.
                this.characterNames = null;
                Dispatcher.closeAll();
                ValueTable.getInstance().sendCommand(1002, new ByteValue((byte) 1), new StringValue(command));
                return true;
            }
        }
        return false;
    }

    /**
     * The server's answer to 1040: the runs left, shown in the auto panel; none left ends it.
     */
    public void setAutoCount(int count) {
        if (count <= 0) {
            setAutoMode(false);
            return;
        }
        Castle.autoCount = count;
        // Only this server answer turns auto mode and auto attack on.
        Castle.autoMode = Castle.autoAttack = true;
        showAutoPanel(this, 3001);
    }

    /**
     * The revive choices: [1] the title, then the choices.
     */
    public void readChoices(ValueTable table) {
        // Two leading values are skipped, so a table of 5 values gives 3 choices read from [2] to
        // [4].
        String[] choices = new String[table.values.size() - 2];
        for (int i = 0; i < choices.length; i++)
            choices[i] = table.getString(i + 2);
        showChoices(table.getString(1), choices);
    }

    /**
     * The auto-potion settings: [1..8] into autoPotion.
     */
    public static void readAutoUse(ValueTable table) {
        // Copies at most eight values and stops early when the table is shorter, leaving the
        // remaining settings as they were.
        for (int i = 0; i < autoPotion.length && i + 1 < table.values.size(); i++)
            autoPotion[i] = (Value) table.values.elementAt(i + 1);
    }
}
