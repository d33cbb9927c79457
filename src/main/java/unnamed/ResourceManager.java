package unnamed;

/**
 * Names the keyed resources of the menus: a key is its group prefix followed by its id.
 */
public class ResourceManager {
    private static ResourceManager instance;
    public UnitStats unitStats;
    public MenuManager menus;

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * Plain concatenation with no separator, e.g. group "pet" and id "12" give "pet12".
     */
    public String resolveKey(String group, String id) {
        return new StringBuffer().append(group).append(id).toString();
    }
}
