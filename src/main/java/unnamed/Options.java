package unnamed;

public class Options {

    /**
     * Turns on the optional displays that GameStrings.enabled guards (the "n/9" link counts).
     */
    public static void setEnabled(boolean enabled) {
        // A static switch; it holds until set again.
        GameStrings.enabled = enabled;
    }
}
