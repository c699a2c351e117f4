package unnamed;

/**
 * Connection events a GameClient reports to its owner.
 */
public interface ConnectionListener {
    void onReady();

    void sendLogin();

    void onTimeout();

    void onClosed();

    String getUserName();
}
