package unnamed;

/**
 * Values by level: the keys of a skill's levels, or the slots of an upgrade level.
 */
public class LevelTable {
    public int[] keys = new int[0];
    public int reserved;

    public int lookupKey(int level) {
        // Levels below 0 or past the end give 0.
        return level >= 0 && level < keys.length ? keys[level] : 0;
    }

    public int getReserved() {
        return reserved;
    }
}
