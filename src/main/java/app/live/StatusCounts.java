package app.live;

/**
 * Customer counts per status filter, shown on the customer list's filter tiles.
 */
public final class StatusCounts {
    public final long total;
    public final long notActivated;
    public final long pendingFirstLogin;
    public final long expiring;
    public final long expired;
    public final long suspended;

    public StatusCounts(long total, long notActivated, long pendingFirstLogin, long expiring, long expired, long suspended) {
        this.total = total;
        this.notActivated = notActivated;
        this.pendingFirstLogin = pendingFirstLogin;
        this.expiring = expiring;
        this.expired = expired;
        this.suspended = suspended;
    }
}
