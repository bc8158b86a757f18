package app.live;

/**
 * Who runs a live-script run on this device: the run and its epoch, the device session, the
 * account and the sequence of the run's marker (ActivityHelper.matchesMarker, canCarryOver).
 */
public final class RunIdentity {
    public final String runId;
    public final long epoch;
    public final String deviceSessionId;
    public final String accountId;
    public final long sequence;

    public RunIdentity(String runId, long epoch, String deviceSessionId, String accountId, long sequence) {
        this.runId = runId == null ? "" : runId;
        this.epoch = epoch;
        this.deviceSessionId = deviceSessionId == null ? "" : deviceSessionId;
        this.accountId = accountId == null ? "" : accountId;
        this.sequence = sequence;
    }
}
