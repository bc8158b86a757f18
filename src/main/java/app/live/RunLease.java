package app.live;

/**
 * The lease a device holds on a live-script run: the run, the lease token and when it expires (an
 * ISO-8601 instant).
 */
public final class RunLease {
    public final String runId;
    public final String token;
    public final String expiresAt;

    public RunLease(String runId, String token, String expiresAt) {
        this.runId = runId == null ? "" : runId;
        this.token = token == null ? "" : token;
        this.expiresAt = expiresAt == null ? "" : expiresAt;
    }
}
