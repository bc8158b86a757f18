package app.live;

/** The receipt of one finished play: which play, run, device session and account it came from. */
public final class Receipt {
    public final String playId;
    public final String runId;
    public final String deviceSessionId;
    public final String accountId;

    public Receipt(String playId, String runId, String deviceSessionId, String accountId) {
        this.playId = playId == null ? "" : playId;
        this.runId = runId;
        this.deviceSessionId = deviceSessionId == null ? "" : deviceSessionId;
        this.accountId = accountId == null ? "" : accountId;
    }
}
