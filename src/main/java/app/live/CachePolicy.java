package app.live;

/**
 * The last start of an AI-script run as the backend remembers it: the script key it started
 * (host) and how it ended (slot: "started", "failed", ...).
 */
public final class CachePolicy {
    public final Object host;
    public final Object slot;

    public CachePolicy(String host, String slot) {
        this.host = host;
        this.slot = slot;
    }
}
