package app.live;

/**
 * One record of the draft recovery index: the handle its sealed draft is stored under, the scope
 * it belongs to, the fingerprint of scope and text, and whether it predates live-slot scopes.
 */
public final class RecoveryEntry {
    public final String handle;
    public final SyncSnapshot scope;
    public final String fingerprint;
    public final boolean legacy;

    public RecoveryEntry(String handle, SyncSnapshot scope, String fingerprint, boolean legacy) {
        this.handle = handle;
        this.scope = scope;
        this.fingerprint = fingerprint;
        this.legacy = legacy;
    }
}
