package unnamed;

/**
 * Session state: state 0 is logged out (screen 2 open), flags are bits of the session, -1 all.
 */
public class SessionManager {
    private static SessionManager instance;
    /**
     * The state is shared by all; flags belong to the instance.
     */
    public static int state = 0;
    public int flags = 0;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * A mask may hold several bits: on sets them all, off clears them all, so -1 clears the whole
     * session.
     */
    public void setFlag(int mask, boolean on) {
        if (on) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }
    }

    /**
     * The text chosen in the open popup menu.
     */
    public String getDialogText(int level) {
        return Dispatcher.getInstance().getSelectedText(level);
    }

    /**
     * Sets the unit riding or not and puts it in the given state (see Dispatcher.dispatch).
     */
    public static void setRiding(int state, boolean riding, Castle castle) {
        // The state parameter shadows the static field, which this call leaves unchanged.
        Dispatcher.dispatch(state, riding, castle);
    }
}
