package app.live;

/**
 * The distributor's overview: its name, remaining quota, customer counts by state, unused
 * activation codes, and the sessions live now with the worst of their states.
 */
public final class DistributorOverview {
    public final String name;
    public final UsageLimit quota;
    public final long all;
    public final long notActivated;
    public final long pendingFirstLogin;
    public final long expiring;
    public final long expired;
    public final long suspended;
    public final long unusedCodes;
    public final long liveNowCount;
    public final FileCacheEntry liveNowWorst;
    /** The same customer counts, as the customer list's filter tiles take them. */
    public final StatusCounts customers;

    public DistributorOverview(String name, UsageLimit quota, long all, long notActivated, long pendingFirstLogin,
            long expiring, long expired, long suspended, long unusedCodes, long liveNowCount,
            FileCacheEntry liveNowWorst) {
        this.name = name;
        this.quota = quota;
        this.all = all;
        this.notActivated = notActivated;
        this.pendingFirstLogin = pendingFirstLogin;
        this.expiring = expiring;
        this.expired = expired;
        this.suspended = suspended;
        this.unusedCodes = unusedCodes;
        this.liveNowCount = liveNowCount;
        this.liveNowWorst = liveNowWorst;
        this.customers = new StatusCounts(all, notActivated, pendingFirstLogin, expiring, expired, suspended);
    }
}
