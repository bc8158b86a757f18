/*
 * Holds one playback receipt, and toJson writes it as a JSON string with schemaVersion 2 and type
 * playback_receipt. Fixed fields are always written; optional ones are added only when set.
 */
package app.live;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackReceipt2 {
    public final String receiptId, sessionId, runId, deviceSessionId, audioEventId, occurredAt, reasonCode, attemptId;
    public final long sessionEpoch, subscriberEpoch, playedMs, expectedDurationMs;
    public final int receiptSeq;
    public final int queueDepth;
    public final JobState state;
    public PlaybackReceipt2(String receiptId, String sessionId, String runId, long sessionEpoch,
                    long subscriberEpoch, String deviceSessionId, String audioEventId,
                    String attemptId, int receiptSeq, JobState state, String occurredAt,
                    int queueDepth, long playedMs,
                    long expectedDurationMs, String reasonCode) {
        this.receiptId = receiptId;
        this.sessionId = sessionId;
        this.runId = runId;
        this.sessionEpoch = sessionEpoch;
        this.subscriberEpoch = subscriberEpoch;
        this.deviceSessionId = deviceSessionId;
        this.audioEventId = audioEventId;
        // A null attemptId becomes empty and spaces are trimmed, so toJson can call isEmpty
        // safely.
        this.attemptId = attemptId == null ? "" : attemptId.trim();
        // Negative sequence numbers are clamped to 0, which toJson treats as unset.
        this.receiptSeq = Math.max(0, receiptSeq);
        this.state = state;
        this.occurredAt = occurredAt;
        this.queueDepth = queueDepth;
        this.playedMs = playedMs;
        this.expectedDurationMs = expectedDurationMs;
        this.reasonCode = reasonCode;
    }

    public final String toJson() throws JSONException {
        // With org.json, putting a null value removes the key, so null string fields are left out
        // of the output. state must be non-null because its label is read.
        JSONObject j = new JSONObject()
                .put("schemaVersion", 2)
                .put("type", "playback_receipt")
                .put("receiptId", receiptId)
                .put("sessionId", sessionId)
                .put("runId", runId)
                .put("sessionEpoch", sessionEpoch)
                .put("subscriberEpoch", subscriberEpoch)
                .put("deviceSessionId", deviceSessionId)
                .put("audioEventId", audioEventId)
                .put("state", state.label)
                .put("occurredAt", occurredAt)
                .put("queueDepth", queueDepth);
        // attemptId and receiptSeq are written together or not at all. For example, seq 3 with an
        // empty attemptId omits both.
        if (receiptSeq > 0 && !attemptId.isEmpty()) j.put("attemptId", attemptId).put("receiptSeq", receiptSeq);
        // Zero or negative durations are left out.
        if (playedMs > 0) j.put("playedMs", playedMs);
        if (expectedDurationMs > 0) j.put("expectedDurationMs", expectedDurationMs);
        // reasonCode must be non-null here. A non-empty value goes through sanitizeId with
        // "unspecified" as the fallback.
        if (!reasonCode.isEmpty()) j.put("reasonCode", PlaybackProtocol.sanitizeId(reasonCode, "unspecified"));
        return j.toString();
    }
}
