/*
 * Holds the state of one play instruction and converts it to and from JSON. The four identity
 * fields are final and normalized by the constructor. The flags, timestamps and measurements are
 * public and are set by callers or by fromJson. Many numeric fields use -1 for unknown, and
 * fromJson uses the same defaults as the field initializers, so a missing key leaves a field as a
 * new record would have it. copyFrom fills the session fields from a GaplessTrack.
 */
package app.live;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of one play instruction and its playback state, serialized to and from JSON.
 */
public final class PlaybackRecord {
  public final String playId;
  public final String itemId;
  public final String checksum;
  /**
   * fence is stored as passed; fromJson defaults it to 0.
   */
  public final long fence;
  public boolean prepared;
  public String sessionId;
  public String runId;
  public long sessionEpoch;
  public long subscriberEpoch;
  public boolean started;
  public boolean completed;
  public boolean aborted;
  public boolean accepted;
  public boolean terminalAcknowledged;
  public boolean rejected;
  public String rejectionCode = "";
  public long acousticMs;
  public String abortReason;
  public int retryCount;
  public long lastSentAtMillis;
  public String receiptId;
  public String deviceSessionId = "";
  /**
   * -1 means unknown. toJson omits the key while the value is negative and fromJson restores -1,
   * so any negative value reads back as -1; for example, -4 becomes -1.
   */
  public int queueDepth = -1;
  public long tailUnplayedMs = -1;
  public long startedAtMillis;
  public long completedAtMillis;
  public String playerInstanceId = "";
  public String callbackPlayerInstanceId = "";
  public String currentPlayerInstanceId = "";
  public long actualPlayedMs;
  public long decodedDurationMs;
  public boolean chainedStart;
  /**
   * This field and the other -1 fields below are always written, -1 included, unlike queueDepth
   * and tailUnplayedMs.
   */
  public long playerPositionMs = -1;
  public long monotonicPlayedMs = -1;
  public String playedMsBasis = "";
  public String transitionKind = "";
  public String handoverFromPlayId = "";
  public long handoverGapMs = -1;
  public long designedBreathMs;
  public long underrunExcessMs = -1;
  public long targetNaturalPauseMs;
  public long builtInBoundarySilenceMs;
  public long leadingSilenceMs = -1;
  public long trailingSilenceMs = -1;
  public long internalPauseCount = -1;
  public long internalPauseP50Ms = -1;
  public long internalPauseP95Ms = -1;
  public long internalPauseMaxMs = -1;
  public String lateChain = "";
  public String lateChainFallbackReason = "";
  public String completionSource = "";

  public PlaybackRecord(String playId, String itemId, String checksum, long fence) {
    // playId must not be null because trim is called on it directly; fromJson only reaches this
    // with a non-empty value.
    this.playId = playId.trim();
    this.itemId = GaplessLedger.trimOrEmpty(itemId);
    // The checksum is lowercased using the default locale, so AB12 and ab12 end up equal.
    this.checksum = GaplessLedger.trimOrEmpty(checksum).toLowerCase();
    this.fence = fence;
    // These start as empty strings rather than null, so a new record writes empty strings for
    // them.
    sessionId = "";
    runId = "";
    abortReason = "";
    receiptId = "";
  }

  public static void copyFrom(PlaybackRecord record, GaplessTrack track) {
    // A null track leaves the record unchanged. Otherwise title, subtitle, startMs and endMs
    // become sessionId, runId, sessionEpoch and subscriberEpoch.
    if (track != null) {
      record.sessionId = GaplessLedger.trimOrEmpty(track.title);
      record.runId = GaplessLedger.trimOrEmpty(track.subtitle);
      record.sessionEpoch = track.startMs;
      record.subscriberEpoch = track.endMs;
    }
  }

  public static PlaybackRecord fromJson(JSONObject value) {
    if (value == null) {
      return null;
    }
    String playId = value.optString("playId", "").trim();
    // A missing or blank playId yields null instead of a record, so callers must check the result.
    if (playId.isEmpty()) {
      return null;
    }
    // The values are trimmed here and also pass through the constructor's normalization, so a
    // checksum read as AB12 is stored as ab12.
    PlaybackRecord result =
        new PlaybackRecord(
            playId,
            value.optString("itemId", "").trim(),
            value.optString("checksum", "").trim(),
            value.optLong("fence", 0L));
    result.prepared = value.optBoolean("prepared", false);
    result.sessionId = value.optString("sessionId", "").trim();
    result.runId = value.optString("runId", "").trim();
    result.sessionEpoch = value.optLong("sessionEpoch", 0L);
    result.subscriberEpoch = value.optLong("subscriberEpoch", 0L);
    result.started = value.optBoolean("started", false);
    result.completed = value.optBoolean("completed", false);
    result.aborted = value.optBoolean("aborted", false);
    result.accepted = value.optBoolean("accepted", false);
    // When the key is absent, acknowledgment follows accepted, so JSON with accepted true and no
    // terminalAcknowledged key reads as acknowledged.
    result.terminalAcknowledged =
        value.has("terminalAcknowledged")
            ? value.optBoolean("terminalAcknowledged", false)
            : result.accepted;
    result.rejected = value.optBoolean("rejected", false);
    // Unlike most string fields, rejectionCode, abortReason, receiptId and deviceSessionId are
    // read without trimming.
    result.rejectionCode = value.optString("rejectionCode", "");
    result.acousticMs = value.optLong("acousticMs", 0L);
    result.abortReason = value.optString("abortReason", "");
    result.receiptId = value.optString("receiptId", "");
    result.deviceSessionId = value.optString("deviceSessionId", "");
    result.queueDepth = value.optInt("queueDepth", -1);
    result.tailUnplayedMs = value.optLong("tailUnplayedMs", -1L);
    result.startedAtMillis = value.optLong("startedAtMillis", 0L);
    result.completedAtMillis = value.optLong("completedAtMillis", 0L);
    result.playerInstanceId = value.optString("playerInstanceId", "").trim();
    result.callbackPlayerInstanceId =
        value.optString("callbackPlayerInstanceId", "").trim();
    result.currentPlayerInstanceId =
        value.optString("currentPlayerInstanceId", "").trim();
    // Defaults to acousticMs, which therefore must be read first: JSON with acousticMs 4200 and no
    // actualPlayedMs yields 4200.
    result.actualPlayedMs = value.optLong("actualPlayedMs", result.acousticMs);
    result.decodedDurationMs = value.optLong("decodedDurationMs", 0L);
    result.chainedStart = value.optBoolean("chainedStart", false);
    result.playerPositionMs = value.optLong("playerPositionMs", -1L);
    result.monotonicPlayedMs = value.optLong("monotonicPlayedMs", -1L);
    result.playedMsBasis = value.optString("playedMsBasis", "").trim();
    result.transitionKind = value.optString("transitionKind", "").trim();
    result.handoverFromPlayId = value.optString("handoverFromPlayId", "").trim();
    result.handoverGapMs = value.optLong("handoverGapMs", -1L);
    result.designedBreathMs = value.optLong("designedBreathMs", 0L);
    result.underrunExcessMs = value.optLong("underrunExcessMs", -1L);
    result.targetNaturalPauseMs =
        value.optLong("targetNaturalPauseMs", 0L);
    result.builtInBoundarySilenceMs =
        value.optLong("builtInBoundarySilenceMs", 0L);
    result.leadingSilenceMs = value.optLong("leadingSilenceMs", -1L);
    result.trailingSilenceMs = value.optLong("trailingSilenceMs", -1L);
    result.internalPauseCount = value.optLong("internalPauseCount", -1L);
    result.internalPauseP50Ms = value.optLong("internalPauseP50Ms", -1L);
    result.internalPauseP95Ms = value.optLong("internalPauseP95Ms", -1L);
    result.internalPauseMaxMs = value.optLong("internalPauseMaxMs", -1L);
    result.lateChain = value.optString("lateChain", "").trim();
    result.lateChainFallbackReason =
        value.optString("lateChainFallbackReason", "").trim();
    result.completionSource =
        value.optString("completionSource", "").trim();
    result.retryCount = value.optInt("retryCount", 0);
    result.lastSentAtMillis = value.optLong("lastSentAtMillis", 0L);
    // A record is never left both completed and aborted. A receiptId ending in :completed wins.
    // Otherwise the record counts as completed only when abortReason is empty and receiptId ends
    // in neither :aborted nor :failed. Because && binds tighter than ||, abortReason timeout with
    // receiptId r1 becomes aborted, while an empty abortReason with receiptId r1 becomes
    // completed.
    if (result.completed && result.aborted) {
      boolean completedReceipt =
          result.receiptId.endsWith(":completed")
              || result.abortReason.isEmpty()
                  && !result.receiptId.endsWith(":aborted")
                  && !result.receiptId.endsWith(":failed");
      result.completed = completedReceipt;
      result.aborted = !completedReceipt;
    }
    return result;
  }

  /**
   * Writes every field, except that empty lateChain, lateChainFallbackReason and completionSource,
   * and negative queueDepth and tailUnplayedMs, are left out.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject result = new JSONObject();
    result.put("playId", playId);
    result.put("itemId", itemId);
    result.put("checksum", checksum);
    result.put("fence", fence);
    result.put("sessionId", sessionId);
    result.put("runId", runId);
    result.put("sessionEpoch", sessionEpoch);
    result.put("subscriberEpoch", subscriberEpoch);
    // Keys are written in a different order from fromJson's reads; a JSONObject is matched by key
    // name, not by order.
    result.put("prepared", prepared);
    result.put("started", started);
    result.put("completed", completed);
    result.put("aborted", aborted);
    result.put("accepted", accepted);
    result.put("terminalAcknowledged", terminalAcknowledged);
    result.put("rejected", rejected);
    result.put("rejectionCode", rejectionCode);
    result.put("acousticMs", acousticMs);
    result.put("abortReason", abortReason);
    result.put("receiptId", receiptId);
    result.put("deviceSessionId", deviceSessionId);
    result.put("startedAtMillis", startedAtMillis);
    result.put("completedAtMillis", completedAtMillis);
    result.put("playerInstanceId", playerInstanceId);
    result.put(
        "callbackPlayerInstanceId",
        callbackPlayerInstanceId);
    result.put("currentPlayerInstanceId", currentPlayerInstanceId);
    result.put("actualPlayedMs", actualPlayedMs);
    result.put("decodedDurationMs", decodedDurationMs);
    result.put("chainedStart", chainedStart);
    result.put("playerPositionMs", playerPositionMs);
    result.put("monotonicPlayedMs", monotonicPlayedMs);
    result.put("playedMsBasis", playedMsBasis);
    result.put("transitionKind", transitionKind);
    result.put("handoverFromPlayId", handoverFromPlayId);
    result.put("handoverGapMs", handoverGapMs);
    result.put("designedBreathMs", designedBreathMs);
    result.put("underrunExcessMs", underrunExcessMs);
    result.put("targetNaturalPauseMs", targetNaturalPauseMs);
    result.put("builtInBoundarySilenceMs", builtInBoundarySilenceMs);
    result.put("leadingSilenceMs", leadingSilenceMs);
    result.put("trailingSilenceMs", trailingSilenceMs);
    result.put("internalPauseCount", internalPauseCount);
    result.put("internalPauseP50Ms", internalPauseP50Ms);
    result.put("internalPauseP95Ms", internalPauseP95Ms);
    result.put("internalPauseMaxMs", internalPauseMaxMs);
    // Empty values are omitted, and fromJson reads a missing key as an empty string, so the round
    // trip keeps them empty.
    if (!lateChain.isEmpty()) {
      result.put("lateChain", lateChain);
    }
    if (!lateChainFallbackReason.isEmpty()) {
      result.put(
          "lateChainFallbackReason",
          lateChainFallbackReason);
    }
    if (!completionSource.isEmpty()) {
      result.put("completionSource", completionSource);
    }
    result.put("retryCount", retryCount);
    result.put("lastSentAtMillis", lastSentAtMillis);
    if (queueDepth >= 0) {
      result.put("queueDepth", queueDepth);
    }
    // As with queueDepth, a negative value is omitted and reads back as -1.
    if (tailUnplayedMs >= 0) {
      result.put("tailUnplayedMs", tailUnplayedMs);
    }
    return result;
  }
}
