package unnamed;

public class GameState extends Resources {
    public static String topText;
    public static String midText;
    public static String bottomText;
    public static int textColorIndex;
    public static Sprite loadingWidget;

    /**
     * Start state: no text bands, the registry lists built fresh.
     */
    public static void reset() {
        topText = null;
        midText = null;
        bottomText = null;
        textColorIndex = 0;
        // Rebuilds the lists inherited from Resources.
        initLists();
    }
}
