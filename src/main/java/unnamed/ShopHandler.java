package unnamed;

public class ShopHandler {
    private static ShopHandler instance;

    public static ShopHandler getInstance() {
        if (instance == null) {
            instance = new ShopHandler();
        }
        return instance;
    }
}
