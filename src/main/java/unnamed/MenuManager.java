package unnamed;

import java.util.Hashtable;

/**
 * Popups by key (the one named by pendingPopupId is painted over the load screen) and the choice
 * menus of the portal map.
 */
public class MenuManager {
    private static MenuManager instance;
    public UnitStats unitStats;
    public ResourceManager resources;
    public Dispatcher dispatcher;
    public String pendingPopupId;
    private Hashtable popups = new Hashtable(2);

    public static MenuManager getInstance() {
        if (instance == null) {
            instance = new MenuManager();
        }
        return instance;
    }

    public Popup findPopup(String key) {
        return (Popup) this.popups.get(key);
    }

    /**
     * Closes the popup menus above level; level 0 closes them all.
     */
    public void showMenu(int level) {
        if (level == 0) {
            Dispatcher.closeAll();
        }
    }

    /**
     * Lists the choices of a map cell in a popup menu; the chosen entry goes to the top screen
     * (menu code Dispatcher.MENU_CODE, text from Dispatcher.getSelectedText(0)).
     */
    public void showChoices(int x, int y, int selected, String[] choices) {
        Scene top = ScreenManager.findScreenById(ScreenManager.getTopScreenType());
        Dispatcher.showMenu(x > 0 ? x : -2, y > 0 ? y : -2, 2, selected, choices, top);
    }
}
