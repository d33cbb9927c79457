package unnamed;

public class ScreenUpdater {
    private static ScreenUpdater instance;

    public static ScreenUpdater getInstance() {
        if (instance == null) {
            instance = new ScreenUpdater();
        }
        return instance;
    }
}
