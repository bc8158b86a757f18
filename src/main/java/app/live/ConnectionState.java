package app.live;

/** Whether the realtime link of the current session has finished its handshake. */
public final class ConnectionState {
    public volatile boolean ready;
}
