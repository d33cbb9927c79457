package unnamed;

public class Dispatcher {
    private static Dispatcher instance;

    public static Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }
}
