package app.live;

/**
 * A draft read back from the recovery store: its handle, the scope it was saved under and the
 * text the user had typed.
 */
public final class RecoveredDraft {
    public final String handle;
    public final SyncSnapshot scope;
    public final String visibleText;

    public RecoveredDraft(String handle, SyncSnapshot scope, String visibleText) {
        this.handle = handle;
        this.scope = scope;
        this.visibleText = visibleText;
    }
}
