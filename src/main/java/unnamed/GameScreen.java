/*
 * Runs the full-screen game canvas. One game thread loops through layout, key-phase handling,
 * rendering and dispatcher frame hooks, and sleeps to pad each frame to GameStrings.frameDelay
 * milliseconds. The platform's key callbacks write static fields (moveKey, moveCode, actionCode,
 * stateCode) that the loop reads, and the ones digit of stateCode carries the press/release phase
 * between the two threads. getInstance builds the screen once, cross-links the singletons and
 * starts the loop. The class also draws three scrolling text lines, a timed loading overlay, and a
 * loading screen whose bar follows setLoadPercent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Replaced by loadKeyMap when run starts. mapKeyToAction searches slots 9 to 18 as action keys
     * and slots 0 to 8 as plain keys.
     */
    private short[] keyCodes = new short[45];
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    private Thread gameThread;
    /**
     * Raw code of the last key pressed. keyReleased ignores the release of any other key.
     */
    private static int heldKey = 0;
    private static int lastKey = -1;
    public static int pendingScreen = -1;
    public static int frameCount = 0;
    private long lastTick = 0;
    /**
     * Only the ones digit is ever changed, and the higher digits are kept. The digit is 1 after a
     * press, 2 after a release the loop has not yet seen, 4 once the loop has consumed a held
     * press, and 0 after a reset.
     */
    public static int stateCode = 0;
    public static short moveKey;
    public static short moveCode;
    public static short actionCode;
    public static short noKey = -1;
    public static short unsetKey = -1;
    public Graphics graphics;
    private int topTextX = 0;
    private int midTextX = 0;
    private int bottomTextX = 0;
    private long messageTime = 0;
    /**
     * While waitingResult or showingLoad is set, key presses are dropped and the overlay is drawn.
     * Both are set through setLoadingState and timed from stateTime.
     */
    private static boolean waitingResult = false;
    private static boolean showingLoad = false;
    private static long stateTime = 0;
    public static boolean needsRefresh = false;
    public static boolean needsRedraw = false;
    public static byte menuIndex;
    private static GameScreen instance;
    public static int loadPercent = 0;
    private Allocation loadBarFill;
    private Allocation loadBarFrame;
    private Allocation loadBarGlow;
    private Allocation loadSplash;
    /**
     * Set once a pending popup has been painted. Later load-screen frames then clip to the bottom
     * 20-pixel strip, so the popup is left in place and only the percent text is redrawn.
     */
    private boolean splashTopClip = false;
    private Thread loaderThread = null;

    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        screenWidth = (short) this.getWidth();
        screenHeight = (short) this.getHeight();
        this.graphics = this.getGraphics();
        this.graphics.setFont(GameStrings.baseFont);
        this.topTextX = screenWidth;
    }

    /**
     * Gives UnitStats, ResourceManager and MenuManager references to each other and to the
     * Dispatcher. getInstance calls it before opening any screen, so those links exist before
     * anything else runs.
     */
    private void linkComponents() {
        ScreenManager.getInstance();
        Options.setEnabled(true);
        UnitStats.getInstance().dispatcher
            = Dispatcher.getInstance();
        UnitStats.getInstance().resources
            = ResourceManager.getInstance();
        UnitStats.getInstance().menus   = MenuManager.getInstance();
        ResourceManager.getInstance().unitStats
            = UnitStats.getInstance();
        ResourceManager.getInstance().menus
            = MenuManager.getInstance();
        MenuManager.getInstance().unitStats
            = UnitStats.getInstance();
        MenuManager.getInstance().resources
            = ResourceManager.getInstance();
        MenuManager.getInstance().dispatcher
            = Dispatcher.getInstance();
    }

    /**
     * Order matters here: link the components, open screen 2, reset the state, load and start the
     * dispatcher services, measure the line height, and start the game thread last so the first
     * frame sees all of it.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
            instance.linkComponents();
            ScreenManager.openScreen(2);
            GameState.reset();
            Dispatcher.loadDefaults();
            Dispatcher.startServices();
            GraphicsUtil.lineHeight
                = GraphicsUtil.measureTextBounds(GameStrings.baseFont, "N");
            Dispatcher.getInstance().start();
            instance.startGameThread();
        }
        return instance;
    }

    public void sizeChanged(int w, int h) {
        screenWidth = (short) w;
        screenHeight = (short) h;
    }

    /**
     * The loop runs as long as gameThread is non-null, and one frame is one pass through the try
     * block.
     */
    public void run() {
        moveKey  = 0;
        moveCode = 0;
        // The key map is loaded on the game thread before the first frame, because mapKeyToAction
        // reads keyCodes.
        this.keyCodes = loadKeyMap();
        long frameStart = 0;
        Dispatcher dispatcher
            = Dispatcher.getInstance();
        while (this.gameThread != null) {
            try {
                frameStart = System.currentTimeMillis();
                // The codes are read before layout so the check after it can tell whether layout
                // left a non-zero code unchanged.
                short prevMove = moveCode;
                short prevAction = actionCode;
                ScreenManager.layout(moveKey, moveCode, -1, -1);
                // If a non-zero code came through layout unchanged, phase 1 goes to 4 and the
                // codes are cleared, so a held key is not handled again. Phase 2, a press released
                // before the loop saw it, is fully reset. Example: a press sets stateCode 30 to
                // 31, layout leaves moveCode at 5, and stateCode becomes 34 with both codes 0.
                if ((moveCode != 0 && prevMove == moveCode)
                    || (actionCode != 0 && prevAction == actionCode)) {

                    switch (stateCode % 10) {
                        case 1 :
                            stateCode = stateCode / 10 * 10 + 4;
                            actionCode = 0;
                            moveCode = 0;
                            break;
                        case 2 :
                            GameScreen.resetKeyState();
                    }
                }

                // Only needsRefresh is cleared here. While needsRedraw stays set, the updater runs
                // every frame.
                if (needsRefresh || needsRedraw) {
                    ScreenUpdater.getInstance().update();
                    needsRefresh = false;
                }

                this.drawScene(this.graphics);
                this.flushGraphics();
                dispatcher.processFrame();
                if (System.currentTimeMillis()
                    - Dispatcher.lastReport
                        > 1000L) {
                    dispatcher.reportStats();
                    Dispatcher.lastReport = System
                        .currentTimeMillis();
                }

                dispatcher.beginFrame();
                // Example: with a 50 ms delay and a 30 ms frame, the thread sleeps 20 ms. A frame
                // that overruns gets no sleep and no catch-up.
                long sleepTime = GameStrings.frameDelay
                    - (System.currentTimeMillis() - frameStart);
                if (sleepTime > 0L) {
                    Thread.sleep(sleepTime);
                }

                dispatcher.endFrame();
            }
            catch (Exception e) {
                // Any exception in a frame is swallowed and the loop goes on with the next frame.
                needsRefresh = false;
            }
        }
    }

    /**
     * Each of the three text lines moves 3 pixels left per frame. A returned null clears the text
     * and resets its offset to 0, so the next text enters from the right edge. The top line's
     * first text starts one further screen width to the right, because topTextX begins at
     * screenWidth.
     */
    public void drawScene(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(GameStrings.accentColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        ScreenManager.render(g);
        this.drawTimedOverlay(g);
        if (this.drawScrollText(g, GameState.topText, this.topTextX -= 3, GameStrings.fontHeight * 3) == null) {
            GameState.topText = null;
            this.topTextX      = 0;
        }

        if (this.drawScrollText(g, GameState.midText, this.midTextX -= 3, 0) == null) {
            GameState.midText = null;
            this.midTextX      = 0;
        }

        if (this.drawScrollText(g, GameState.bottomText, this.bottomTextX -= 3, screenHeight / 2 - 30) == null) {
            GameState.bottomText = null;
            this.bottomTextX   = 0;
        }
    }

    /**
     * Both flags share one start time. A new call restarts the 4-second and 60-second limits used
     * by drawTimedOverlay.
     */
    public static void setLoadingState(boolean show, boolean wait) {
        stateTime      = System.currentTimeMillis();
        showingLoad    = show;
        waitingResult  = wait;
    }

    private void drawTimedOverlay(Graphics g) {
        if (waitingResult || showingLoad) {
            if (System.currentTimeMillis() - messageTime > 100L) {
                messageTime = System.currentTimeMillis();
            }

            GraphicsUtil.drawWidgetAt(GameState.loadingWidget, -1, screenWidth / 2, screenHeight / 2, g);
            // showingLoad ends on its own after 4 seconds. waitingResult lasts up to 60 seconds
            // and then ends with a toast.
            if (System.currentTimeMillis() - stateTime
                    >= 4000L) {
                showingLoad = false;
            }

            if (waitingResult && System.currentTimeMillis() - stateTime >= 60000L) {
                Dispatcher.showToast("Liên kết quá thời gian!!",
                        true);
                waitingResult = false;
            }
        }
    }

    /**
     * The text is drawn at x + screenWidth. It returns the text while any part is on screen, and
     * returns null once it has scrolled fully off the left edge. Example: screenWidth 176, text
     * width 100, x -200 gives a left edge of -24, so xStart is 0 and clipW is 176 - 100 - 0 = 76,
     * the visible span.
     */
    private String drawScrollText(Graphics g, String text, int x, int y) {
        if (text != null) {
            int color = GameStrings.colorPalette[2];
            // A non-zero textColorIndex is used directly as the RGB color, in place of palette
            // entry 2.
            if (GameState.textColorIndex != 0) {
                color = GameState.textColorIndex;
            }

            int width = GameStrings.baseFont.stringWidth(text);
            if (x + screenWidth + width > 0) {
                int xStart = x + screenWidth < 0 ? 0 : x + screenWidth;
                int clipW = (-x > width
                    ? screenWidth - (-x - width)
                    : screenWidth) - xStart;
                GraphicsUtil.drawTiledBar(g, xStart, y, clipW, GameStrings.fontHeight, screenWidth, 0);
                GraphicsUtil.saveClip(g);
                g.setClip(xStart, y, clipW,
                    GameStrings.fontHeight);
                GraphicsUtil.drawShadowText(g, text, x
                    + screenWidth, y,
                    color, color);
                GraphicsUtil.restoreClip(g);
                return text;
            }

            // The custom color is dropped only when a text leaves the screen.
            GameState.textColorIndex = 0;
            return null;
        } else {
            return text;
        }
    }

    /**
     * A percent of 0 is ignored. The first non-zero call starts the loader thread when none exists
     * and the percent stored so far is under 50. Values over 100 are clamped, so 130 is stored as
     * 100.
     */
    public void setLoadPercent(int percent) {
        if (percent == 0) {
            return;
        }

        if (this.loaderThread == null && loadPercent < 50) {
            loadPercent = 1;
            this.startLoader();
        }

        loadPercent = percent;
        loadPercent = loadPercent > 100 ? 100 : loadPercent;
    }

    /**
     * Must come after drawLoadScreen has created the four allocations, since all of them are
     * dereferenced. The next drawLoadScreen recreates them because loadSplash is null again.
     */
    public void releaseResources() {
        this.loadBarFill.invalidate();
        this.loadBarFrame.invalidate();
        this.loadBarGlow.invalidate();
        this.loadBarFill = null;
        this.loadBarFrame = null;
        this.loadBarGlow = null;
        this.loadSplash.invalidate();
        this.loadSplash = null;
        this.splashTopClip = false;
    }

    private void drawLoadScreen(Graphics g) {
        try {
            // All four allocations are created together, keyed only on loadSplash being null.
            if (this.loadSplash == null) {
                this.splashTopClip = false;
                this.loadBarFill = new Allocation(5001);
                this.loadBarFrame = new Allocation(5002);
                this.loadBarGlow = new Allocation(5003);
                this.loadSplash = new Allocation(5000);
            }

            if (this.loadSplash != null) {
                if (this.splashTopClip) {
                    g.setClip(0, screenHeight - 20, screenWidth, 20);
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.loadSplash.draw(g, (screenWidth - 96) / 2, 10, 0);
                // A pending popup is painted once, after its id resolves to a popup. The id is
                // then cleared, and an id that does not resolve is retried on the next frame.
                if (MenuManager.getInstance().pendingPopupId != null) {
                    Popup popup = MenuManager.getInstance()
                        .findPopup(ResourceManager.getInstance()
                            .resolveKey("",
                                MenuManager
                                    .getInstance().pendingPopupId));
                    if (popup != null) {
                        MenuManager.getInstance().pendingPopupId = null;
                        this.splashTopClip = true;
                        popup.paint(g);
                    }
                }
            }

            if (this.loadBarFill != null) {
                // The bar is 240 pixels wide, centered and bottom-aligned. Example: 50% gives
                // fillW = 50 * 240 / 100 = 120. The fill is clipped to that width over the frame.
                int barY = screenHeight - this.loadBarFill.getHeight();
                int x = (screenWidth - 240) / 2;
                int fillW = loadPercent * 240 / 100;
                this.loadBarFrame.draw(g, x, barY, 0);
                g.setClip(x, barY, fillW, 100);
                this.loadBarFill.draw(g, x, barY, 0);
                // A 26-pixel glow is centered on the fill edge, but only while fillW is between 14
                // and 219, so it never sticks out past either end.
                if (fillW > 13 && fillW < 220) {
                    g.setClip(x + fillW - 13, barY, 26, 100);
                    this.loadBarGlow.draw(g, x + fillW - 13, barY, 0);
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            String loadText = new StringBuffer()
                .append("Đang tải ").append(loadPercent).append("%").toString();
            int textWidth = GameStrings.baseFont.stringWidth(loadText);
            // Subtraction binds tighter than >>, so this is (screenWidth - textWidth) / 2.
            int textX = screenWidth - textWidth >> 1;
            g.setColor(16777215);
            g.drawString(loadText, textX, screenHeight - 20, 0);
        } catch (Exception e) {
        }
    }

    private void startLoader() {
        this.loaderThread = new LoaderThread(this);
        this.loaderThread.start();
    }

    /**
     * Draws two overlapping rectangles of the border color to cut the corners, then fills in
     * proportion. Example: width 100, value 30, max 60 gives fillWidth 50. A max of 0 throws
     * ArithmeticException.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int max, int fillColor, int borderColor) {
        g.setColor(borderColor);
        g.fillRect(x, y, width, height);
        g.fillRect(x + 1, y - 1, width - 2, height + 2);
        g.setColor(fillColor);
        int fillWidth = width * value / max;
        g.fillRect(x + 1, y + 1, fillWidth - 2, height - 2);
        g.fillRect(x + 2, y, fillWidth - 4, height);
    }

    private void startGameThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public static void resetInput() {
        GameScreen.resetKeyState();
    }

    /**
     * Clears only the phase digit: 37 becomes 30. All codes and the held key are zeroed.
     */
    private static void resetKeyState() {
        stateCode = stateCode / 10 * 10;
        actionCode = 0;
        moveCode = 0;
        moveKey   = 0;
        heldKey = 0;
    }

    /**
     * Action slots 9 to 18 are searched first. If the key matches slot 14's code, the result is
     * slot 6's code. If no action matches, slots 0 to 8 are searched and the first match's default
     * code is returned. Otherwise the result is -8 for key -8 and 0 for anything else. When
     * virtual is set, actionCode receives the action found, even 0.
     */
    private short mapKeyToAction(int key, boolean virtual) {
        short result = 0;
        short action = 0;

        for(int i = 9; i <= 18; ++i) {
            if (key == this.keyCodes[i]) {
                action = GameStrings.keyCodeMap[i];
                break;
            }
        }

        // This runs before the movement lookup, so every press from keyPressed also overwrites
        // actionCode.
        if (virtual) {
            actionCode = action;
        }

        if (key == -8) {
            result = -8;
        }

        if (action == GameStrings.keyCodeMap[14]) {
            result = GameStrings.keyCodeMap[6];
        } else if (action == 0) {
            for(int i = 0; i <= 8; ++i) {
                if (key == this.keyCodes[i]) {
                    return GameStrings.keyCodeMap[i];
                }
            }

            return result;
        }

        return result;
    }

    /**
     * Presses are dropped while the overlay is active. moveCode and moveKey both get the mapped
     * code, and the phase becomes 1.
     */
    public void keyPressed(int key) {
        if (waitingResult ||
            showingLoad) {
            return;
        }

        heldKey = key;
        short action = this.mapKeyToAction(key, true);
        moveCode = action;
        moveKey = action;
        stateCode = stateCode / 10 * 10 + 1;
    }

    /**
     * During the overlay, any release resets the input. Otherwise only the held key counts: phase
     * 1 moves to 2 for the loop to finish, and phase 4 resets at once.
     */
    public void keyReleased(int key) {
        if (!waitingResult
            && !showingLoad) {
            if (heldKey != key) {
                return;
            }

            heldKey = 0;
            switch (stateCode % 10) {
                case 1 :
                    stateCode = stateCode / 10 * 10 + 2;
                    break;
                case 4 :
                    GameScreen.resetKeyState();
            }

            return;
        }

        GameScreen.resetKeyState();
    }

    /**
     * Both edges count as inside: x equal to screenWidth passes.
     */
    public static boolean isInBounds(int x, int y) {
        return x >= 0 && y >= 0 && x <= screenWidth
            && y <= screenHeight;
    }

    /**
     * Reads integers from a resource whose path ends in "keys.o". Each one is narrowed to a byte,
     * so stored values lie in -128 to 127. A read failure keeps the entries read so far, and more
     * than 45 entries stops at 45. Only when nothing was read are the 19 default codes copied in.
     */
    public static short[] loadKeyMap() {
        short[] keys = new short[45];
        int count = 0;

        try {
            VarIntReader reader = new VarIntReader(new StringBuffer()
                    .append(GameStrings.wapSpeedLabels[0])
                    .append("keys.o").toString());
            while (reader.hasNext()) {
                keys[count] = (byte)reader.readInt();
                ++count;
            }
        } catch (Exception e) {
        }

        if (count == 0) {
            for(int i = 0; i < 19; ++i) {
                keys[i] = GameStrings.keyCodeMap[i];
            }
        }

        return keys;
    }

    /**
     * Static bridge to the private drawLoadScreen.
     */
    static void paintLoadScreen(GameScreen screen, Graphics g) {
        screen.drawLoadScreen(g);
    }

    /**
     * Static setter for the private loaderThread. It returns its argument so a call can be
     * chained.
     */
    static Thread setLoaderThread(GameScreen screen, Thread thread) {
        screen.loaderThread = thread;
        return thread;
    }
}
