package unnamed;

/**
 * Opens a player's panel by its screen id (228 the farm) and asks for its data.
 */
public class ItemViewer {
    public static Scene show(short id, int tab, short x, short y, short arg, int playerId) {
        // The focus id is id*1000+arg: screen 228 with arg 5 focuses 228005.
        return CommandHandler.openScreen(CommandHandler.show(null, id, tab, playerId), x, y, 0, id * 1000 + arg);
    }
}
