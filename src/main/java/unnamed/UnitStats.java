package unnamed;

public class UnitStats {
    private static UnitStats instance;

    public static UnitStats getInstance() {
        if (instance == null) {
            instance = new UnitStats();
        }
        return instance;
    }
}
