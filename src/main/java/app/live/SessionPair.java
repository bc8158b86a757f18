package app.live;

/**
 * Holds a live session together with its SyncOptions; both fields are final.
 */
public final class SessionPair {
    public final LiveSession session;
    public final SyncOptions listener;

    public SessionPair(LiveSession session, SyncOptions listener) {
        this.session = session;
        this.listener = listener;
    }
}
