package unnamed;

/**
 * Receives every message the server sends.
 */
public interface ServerListener extends ConnectionListener {
    /**
     * Every message type arrives here; the listener picks which to act on.
     */
    void handleMessage(ProtocolMessage message);
}
