/*
 * Immutable settings made of a timeout in seconds, an optional label and an enabled flag.
 */
package app.live;

public final class SyncOptions {
    /**
     * Defaults: a 30-second timeout, no label, and disabled.
     */
    public static final SyncOptions DEFAULT = new SyncOptions(30, null, false);
    public final boolean enabled;
    public final int timeoutSeconds;
    public final String label;

    public SyncOptions(int timeout, String label, boolean enabled) {
        this.enabled = enabled;
        this.timeoutSeconds = timeout;
        this.label = label;
    }
}
