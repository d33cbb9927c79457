package unnamed;

public class CommandHandler {
    private static CommandHandler instance;

    public static CommandHandler getInstance() {
        if (instance == null) {
            instance = new CommandHandler();
        }
        return instance;
    }
}
