package app.live;

/**
 * The reply ledger's verdict on an item: allowed to play, already handled (with the reason),
 * deferred for lack of room or retries, or a duplicate of a record it does not belong to.
 */
public final class ReplyDecision {
    public final boolean allowed;
    public final boolean handled;
    public final boolean deferred;
    public final boolean duplicate;
    public final String reason;

    public ReplyDecision(boolean allowed, boolean handled, boolean deferred, boolean duplicate, String reason) {
        this.allowed = allowed;
        this.handled = handled;
        this.deferred = deferred;
        this.duplicate = duplicate;
        this.reason = reason;
    }
}
