package app.live;

/**
 * One live session of a distributor's customer, as the live-sessions list shows it. state is
 * "live" while it runs; the seconds are never negative.
 */
public final class LiveSession {
    public final String sessionId;
    public final String merchantId;
    public final String customerName;
    public final String liveSlotTitle;
    public final String platformLabel;
    public final String startedAt;
    public final String state;
    public final String detailLabel;
    public final String detailTone;
    public final long openSeconds;
    public final long billedSeconds;

    public LiveSession(String sessionId, String merchantId, String customerName, String liveSlotTitle, String platformLabel,
                       String startedAt, String state, String detailLabel, String detailTone, long openSeconds,
                       long billedSeconds) {
        this.sessionId = sessionId;
        this.merchantId = merchantId;
        this.customerName = customerName;
        this.liveSlotTitle = liveSlotTitle;
        this.platformLabel = platformLabel;
        this.startedAt = startedAt;
        this.state = state;
        this.detailLabel = detailLabel;
        this.detailTone = detailTone;
        this.openSeconds = openSeconds;
        this.billedSeconds = billedSeconds;
    }
}
