/*
 * Singleton whose dialog methods each open a panel through CommandHandler.show with a fixed screen
 * id from 72 to 83, passing a tab and one argument on. Its tick method sends the request that
 * ActionHandler holds once that request has been confirmed.
 */
package unnamed;

/**
 * Panels of the guild, team, quest and title entries; tick sends a confirmed request.
 */
public class NetworkHandler {
    private static NetworkHandler instance;

    public static NetworkHandler getInstance() {
        if (instance == null) {
            instance = new NetworkHandler();
        }
        return instance;
    }

    public void tick() {
        ActionHandler handler = ActionHandler.getInstance();
        // The packet goes out only when both the confirmation flag and a stored packet are
        // present. It is cleared after sending, so it is sent once.
        if (ActionHandler.pendingConfirm && handler.pendingPacket != null) {
            ValueTable.getInstance().sendTargets(handler.pendingPacket, 0);
            handler.pendingPacket = null;
        }
        // The flag is reset on every call, sent or not, so a confirmation that finds no packet on
        // this tick does not apply to a later one.
        ActionHandler.pendingConfirm = false;
    }

    /**
     * Tabs 1 faction fame, 22 quest details.
     */
    public Scene showTaskDialog(Scene scene, int tab, int arg) {
        return CommandHandler.show(scene, 72, tab, arg);
    }

    /**
     * Tab 1 titles, 0 achievements of the player id.
     */
    public Scene showInfoDialog(Scene scene, int group, int tab, int playerId) {
        return CommandHandler.show(scene, 73, tab, playerId);
    }

    /**
     * Tabs 0 guild management, 10 guild notice.
     */
    public Scene showGuildDialog(Scene scene, int tab, int arg) {
        return CommandHandler.show(scene, 74, tab, arg);
    }

    public Scene showTreasuryDialog(Scene scene, int tab) {
        return CommandHandler.show(scene, 75, tab, 0);
    }

    /**
     * Kind 1 guild titles (76), 2 the team (77).
     */
    public Scene showTeamDialog(Scene scene, int group, int tab, int kind) {
        // kind picks the screen id: 1 gives 76 and 2 gives 77. group travels as the argument.
        return CommandHandler.show(scene, 75 + kind, tab, group);
    }

    /**
     * The page size travels as the argument, with tab 0.
     */
    public Scene showGuildListDialog(Scene scene, int pageSize) {
        return CommandHandler.show(scene, 78, 0, pageSize);
    }

    public Scene showTerritoryDialog(Scene scene, int tab, int arg) {
        return CommandHandler.show(scene, 79, tab, arg);
    }

    public Scene showMentorDialog(Scene scene, int tab) {
        return CommandHandler.show(scene, 81, tab, 0);
    }

    public Scene openCityMenu() {
        return CommandHandler.show(null, 82, 0, 0);
    }

    /**
     * Tabs 31 guild research, 34 finished research.
     */
    public Scene showResearchDialog(Scene scene, int tab, int arg, int page) {
        return CommandHandler.show(scene, 83, tab, arg);
    }
}
