package unnamed;

public class ActionHandler {
    private static ActionHandler instance;

    public static ActionHandler getInstance() {
        if (instance == null) {
            instance = new ActionHandler();
        }
        return instance;
    }
}
