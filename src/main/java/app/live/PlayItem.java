package app.live;

/**
 * A queued play of a run as the server last described it: which device session and account it
 * belongs to, its status (an enum kept as ordinal plus one), the lease it was issued under and
 * whether it is still active or was removed.
 */
public final class PlayItem {
    public String playId;
    public String deviceSessionId;
    public String accountId;
    public int status;
    public boolean active;
    public boolean removed;
    public RunLease lease;

    public boolean isRemoved() {
        return removed;
    }
}
