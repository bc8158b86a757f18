/*
 * Immutable record of one playback attempt's outcome, sent as JSON. The constructor trims every
 * string field to a non-null value through trimOrEmpty and floors the two durations at zero.
 * toJson writes all twelve fields under their own names.
 */
package app.live;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackReceipt {
    public final String receiptId;
    public final String sessionId;
    public final String runId;
    public final long sessionEpoch;
    public final long subscriberEpoch;
    public final String attemptId;
    public final String audioEventId;
    /**
     * Stored as given, with no clamping, unlike the durations.
     */
    public final int receiptSeq;
    public final String state;
    public final long playedMs;
    public final long expectedDurationMs;
    public final String reasonCode;

    public PlaybackReceipt(String receiptId, String sessionId, String runId, long sessionEpoch,
                           long subscriberEpoch, String attemptId, String audioEventId, int receiptSeq, String state, long playedMs,
                           long expectedDurationMs, String reasonCode) {
        this.receiptId = PlaybackAttemptLedger.trimOrEmpty(receiptId);
        this.sessionId = PlaybackAttemptLedger.trimOrEmpty(sessionId);
        this.runId = PlaybackAttemptLedger.trimOrEmpty(runId);
        this.sessionEpoch = sessionEpoch;
        this.subscriberEpoch = subscriberEpoch;
        this.attemptId = PlaybackAttemptLedger.trimOrEmpty(attemptId);
        this.audioEventId = PlaybackAttemptLedger.trimOrEmpty(audioEventId);
        this.receiptSeq = receiptSeq;
        this.state = PlaybackAttemptLedger.trimOrEmpty(state);
        // A negative playedMs of -20 is stored as 0, and expectedDurationMs is treated the same
        // way.
        this.playedMs = Math.max(0L, playedMs);
        this.expectedDurationMs = Math.max(0L, expectedDurationMs);
        this.reasonCode = PlaybackAttemptLedger.trimOrEmpty(reasonCode);
    }

    public final JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("receiptId", this.receiptId)
                    .put("sessionId", this.sessionId)
                    .put("runId", this.runId)
                    .put("sessionEpoch", this.sessionEpoch)
                    .put("subscriberEpoch", this.subscriberEpoch)
                    .put("attemptId", this.attemptId)
                    .put("audioEventId", this.audioEventId)
                    .put("receiptSeq", this.receiptSeq)
                    .put("state", this.state)
                    .put("playedMs", this.playedMs)
                    .put("expectedDurationMs", this.expectedDurationMs)
                    .put("reasonCode", this.reasonCode);
        } catch (JSONException exception) {
            // JSONException is rethrown unchecked, so callers of toJson need no try block.
            throw new IllegalStateException(exception);
        }
    }
}
