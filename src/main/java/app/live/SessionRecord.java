package app.live;

/**
 * One live session of the merchant's history (GET live-sessions items): ids and ISO-8601 start and
 * end times (endedAt, the reason code and the slot may be null), duration, status and its label.
 */
public final class SessionRecord {
    public final String sessionId;
    public final String startedAt;
    public final String endedAt;
    public final long durationSeconds;
    public final String status;
    public final String statusReasonCode;
    public final String statusLabel;
    public final String liveSlotId;
    public final String liveSlotTitle;

    public SessionRecord(String sessionId, String startedAt, String endedAt, long durationSeconds, String status,
                         String statusReasonCode, String statusLabel, String liveSlotId, String liveSlotTitle) {
        this.sessionId = sessionId;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.durationSeconds = durationSeconds;
        this.status = status;
        this.statusReasonCode = statusReasonCode;
        this.statusLabel = statusLabel;
        this.liveSlotId = liveSlotId;
        this.liveSlotTitle = liveSlotTitle;
    }
}
