package unnamed;

public class Renderer {
    private static Renderer instance;

    public static Renderer getInstance() {
        if (instance == null) {
            instance = new Renderer();
        }
        return instance;
    }
}
