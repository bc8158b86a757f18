/*
 * Holds one playback attempt of an audio event: identity fields fixed at construction, plus
 * mutable progress fields and a list of receipts not yet acknowledged. toJson writes every field,
 * including that list, and fromJson reads the same keys back, so an attempt can be saved and
 * restored. matches checks an incoming LiveSlot2 message against the identity fields, after giving
 * the message the same trimming and lower-casing the constructor applies.
 */
package app.live;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackAttempt {
    public final String attemptId;
    public final String sessionId;
    public final String audioEventId;
    public final String runId;
    public final long sessionEpoch;
    public final long subscriberEpoch;
    public final String checksumSha256;
    public final String contentType;
    public final long deliverySeq;
    public final long expectedDurationMs;

    /**
     * Progress fields start empty, zero or false, and fromJson falls back to these same defaults
     * when a key is absent.
     */
    public String lastState = "";
    public int lastReceiptSeq;
    public String acceptedTerminal = "";
    public long maxAcceptedPlayedMs;
    /**
     * Raw list of PlaybackReceipt objects; toJson casts each element to PlaybackReceipt, so only
     * receipts may be added.
     */
    public final ArrayList unackedReceipts = new ArrayList();
    public boolean enqueued;
    public boolean played;
    public boolean backpressured;
    public long decodedDurationMs;

    /**
     * String identity fields pass through trimOrEmpty. The checksum and content type are
     * lower-cased so later comparisons ignore case, and a negative expected duration is clamped,
     * so -5 is stored as 0.
     */
    public PlaybackAttempt(String attemptId, String sessionId, String runId, long sessionEpoch, long subscriberEpoch, String audioEventId, String checksumSha256, long deliverySeq, long expectedDurationMs, String contentType) {
        this.attemptId = PlaybackAttemptLedger.trimOrEmpty(attemptId);
        this.sessionId = PlaybackAttemptLedger.trimOrEmpty(sessionId);
        this.runId = PlaybackAttemptLedger.trimOrEmpty(runId);
        this.sessionEpoch = sessionEpoch;
        this.subscriberEpoch = subscriberEpoch;
        this.audioEventId = PlaybackAttemptLedger.trimOrEmpty(audioEventId);
        this.checksumSha256 = PlaybackAttemptLedger.trimOrEmpty(checksumSha256).toLowerCase();
        this.deliverySeq = deliverySeq;
        this.expectedDurationMs = Math.max(0L, expectedDurationMs);
        this.contentType = PlaybackAttemptLedger.trimOrEmpty(contentType).toLowerCase();
    }

    /**
     * Returns null for a null object or an empty attemptId, the only required key; every other
     * missing key defaults to an empty string, 0 or false.
     */
    public static PlaybackAttempt fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        String attemptId = json.optString("attemptId", "");
        if (attemptId.isEmpty()) {
            return null;
        }
        PlaybackAttempt attempt = new PlaybackAttempt(attemptId, json.optString("sessionId", ""), json.optString("runId", ""), json.optLong("sessionEpoch", 0L), json.optLong("subscriberEpoch", 0L), json.optString("audioEventId", ""), json.optString("checksumSha256", ""), json.optLong("deliverySeq", 0L), json.optLong("expectedDurationMs", 0L), json.optString("contentType", ""));
        attempt.lastState = json.optString("lastState", "");
        attempt.lastReceiptSeq = json.optInt("lastReceiptSeq", 0);
        attempt.acceptedTerminal = json.optString("acceptedTerminal", "");
        attempt.maxAcceptedPlayedMs = json.optLong("maxAcceptedPlayedMs", 0L);
        attempt.decodedDurationMs = json.optLong("decodedDurationMs", 0L);
        attempt.enqueued = json.optBoolean("enqueued", false);
        attempt.played = json.optBoolean("played", false);
        attempt.backpressured = json.optBoolean("backpressured", false);
        JSONArray unacked = json.optJSONArray("unacked");
        if (unacked != null) {
            int i = 0;
            while (i < unacked.length()) {
                JSONObject receipt = unacked.optJSONObject(i);
                // Items that are not JSON objects are skipped; each receipt is rebuilt from its
                // keys with the same empty or zero defaults.
                PlaybackReceipt parsedReceipt = receipt == null ? null : new PlaybackReceipt(receipt.optString("receiptId", ""), receipt.optString("sessionId", ""), receipt.optString("runId", ""), receipt.optLong("sessionEpoch", 0L), receipt.optLong("subscriberEpoch", 0L), receipt.optString("attemptId", ""), receipt.optString("audioEventId", ""), receipt.optInt("receiptSeq", 0), receipt.optString("state", ""), receipt.optLong("playedMs", 0L), receipt.optLong("expectedDurationMs", 0L), receipt.optString("reasonCode", ""));
                if (parsedReceipt != null) {
                    attempt.unackedReceipts.add(parsedReceipt);
                }
                i++;
            }
        }
        return attempt;
    }

    /**
     * The message fields map as message to attemptId, liveId to sessionId, scriptName to runId,
     * startTime and endTime to the two epochs, slotId to audioEventId, mode to checksum,
     * createdTime to deliverySeq and note to content type. Because both sides are normalised
     * alike, a checksum sent as " ABC " still matches a stored "abc".
     */
    public final boolean matches(LiveSlot2 message) {
        return message != null && attemptId.equals(PlaybackAttemptLedger.trimOrEmpty(message.message))
                && sessionId.equals(PlaybackAttemptLedger.trimOrEmpty(message.liveId))
                && runId.equals(PlaybackAttemptLedger.trimOrEmpty(message.scriptName))
                && sessionEpoch == message.startTime
                && subscriberEpoch == message.endTime
                && audioEventId.equals(PlaybackAttemptLedger.trimOrEmpty(message.slotId))
                && checksumSha256.equals(PlaybackAttemptLedger.trimOrEmpty(message.mode).toLowerCase())
                && deliverySeq == message.createdTime
                && expectedDurationMs == Math.max(0L, message.durationMs)
                && contentType.equals(PlaybackAttemptLedger.trimOrEmpty(message.note).toLowerCase());
    }

    /**
     * Serialises the unacknowledged receipts first, then writes every field under the keys
     * fromJson reads, so the result round-trips.
     */
    public final JSONObject toJson() {
        try {
            JSONArray saved = new JSONArray();
            int size = unackedReceipts.size();
            for (int i = 0; i < size; i++) {
                PlaybackReceipt receipt = (PlaybackReceipt) unackedReceipts.get(i);
                saved.put(receipt.toJson());
            }
            return new JSONObject().put("attemptId", this.attemptId).put("sessionId", this.sessionId)
                    .put("audioEventId", this.audioEventId).put("runId", this.runId)
                    .put("sessionEpoch", this.sessionEpoch).put("subscriberEpoch", this.subscriberEpoch)
                    .put("checksumSha256", this.checksumSha256)
                    .put("deliverySeq", this.deliverySeq).put("expectedDurationMs", this.expectedDurationMs)
                    .put("contentType", this.contentType)
                    .put("lastState", this.lastState).put("lastReceiptSeq", this.lastReceiptSeq)
                    .put("acceptedTerminal", this.acceptedTerminal).put("maxAcceptedPlayedMs", this.maxAcceptedPlayedMs)
                    .put("decodedDurationMs", this.decodedDurationMs).put("enqueued", this.enqueued)
                    .put("played", this.played).put("backpressured", this.backpressured).put("unacked", saved);
        } catch (JSONException ex) {
            // Required string/long keys with finite values cannot make JSONObject.put throw.
            throw new IllegalStateException(ex);
        }
    }
}
