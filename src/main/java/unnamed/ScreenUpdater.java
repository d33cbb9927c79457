package unnamed;

/**
 * Runs on the loop thread the screen work that other threads ask for through GameScreen's flags.
 */
public class ScreenUpdater {
    private static ScreenUpdater instance;

    public static ScreenUpdater getInstance() {
        if (instance == null) {
            instance = new ScreenUpdater();
        }
        return instance;
    }

    public void update() {
        if (GameScreen.pendingScreen != -1) {
            int id = GameScreen.pendingScreen;
            // The request is cleared before opening, so a screen requested during openScreen waits
            // for the next update.
            GameScreen.pendingScreen = -1;
            ScreenManager.openScreen(id);
        }
        GameScreen.needsRedraw = false;
    }
}
