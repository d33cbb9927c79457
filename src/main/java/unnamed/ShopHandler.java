package unnamed;

/**
 * The pets and mounts entry: asks for the pets (1130 [byte 0]) and opens Hud's pet list.
 */
public class ShopHandler {
    private static ShopHandler instance;

    public static ShopHandler getInstance() {
        if (instance == null) {
            instance = new ShopHandler();
        }
        return instance;
    }

    public Scene open(Scene scene, int slot, int x, int y) {
        ValueTable.getInstance().sendCommand(1130, new ByteValue((byte) 0));
        return Hud.getInstance().buildScene(scene, x, y, slot);
    }
}
