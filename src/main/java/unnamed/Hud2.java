package unnamed;

public class Hud2 {
    private static Hud2 instance;

    public static Hud2 getInstance() {
        if (instance == null) {
            instance = new Hud2();
        }
        return instance;
    }
}
