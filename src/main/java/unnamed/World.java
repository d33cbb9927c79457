package unnamed;

public class World extends ScrollingTileLayer {
    private static World instance;

    public static World getInstance() {
        if (instance == null) {
            instance = new World();
        }
        return instance;
    }
}
