package unnamed;

/**
 * The live session: what ValueTable sends goes through queuePacket, framed, to the sending thread.
 */
public class Network {
    public static Network session;

    public final SocketSession socket;

    public Network(SocketSession socket) {
        this.socket = socket;
    }

    public void send(byte[] payload) {
        this.socket.queuePacket(payload);
    }
}
