package app.live;

/** The live-duration balance before a start: the seconds left (null when unknown) and the warning threshold. */
public final class QuotaStatus {
    public final Long balanceSeconds;
    public final long warnSeconds;

    public QuotaStatus(Long balanceSeconds, long warnSeconds) {
        this.balanceSeconds = balanceSeconds;
        this.warnSeconds = warnSeconds;
    }

    public boolean isLow() {
        return balanceSeconds != null && balanceSeconds <= warnSeconds;
    }
}
