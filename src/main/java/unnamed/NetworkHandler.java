package unnamed;

public class NetworkHandler {
    private static NetworkHandler instance;

    public static NetworkHandler getInstance() {
        if (instance == null) {
            instance = new NetworkHandler();
        }
        return instance;
    }
}
