package unnamed;

/**
 * The connection settings shared by all sessions and the parts of a session that ConnectionStarter
 * drives: the server url ("socket://host:port"), the bytes written once after connecting when
 * handshakeFlag is set, and the sequence byte of the next outgoing frame.
 */
public abstract class NetworkClient implements Runnable {
    public static String url;
    /**
     * Written once after connecting, only while handshakeFlag is set.
     */
    public static byte[] handshake;
    public static int handshakeFlag = 0;
    /**
     * Static, so every session draws on one counter.
     */
    public static byte sequence = 0;

    public Thread thread;
    public Callback callback;
}
