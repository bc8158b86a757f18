/*
 * Builds the JSON text messages of a version-2 playback protocol and returns each one as a
 * serialized string. Every builder starts from newEnvelope, which stamps schemaVersion 2, the
 * message type and both trimmed session ids, and then adds its own fields. Required strings go
 * through requireText, which throws IllegalArgumentException when they are blank. Many builders
 * also reject non-positive epochs, so a bad call fails before any text is produced. The started,
 * completed and aborted messages share putPlaybackStats to attach optional playback measurements.
 */
package app.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaybackProtocol {
    /**
     * The set is unmodifiable, so any attempt to add or remove a name throws
     * UnsupportedOperationException.
     */
    public static final Set RESERVED_NAMES = Collections.unmodifiableSet(new HashSet(Arrays.asList("native","lost_completion_probe","stall_watchdog")));
    /**
     * Matches one or more ASCII letters, digits, dots, underscores, colons or hyphens and nothing
     * else. sanitizeId uses it to decide which values pass through unchanged.
     */
    public static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[A-Za-z0-9._:-]+$");

    /**
     * Null becomes the empty string, so callers can test isEmpty without a separate null check.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Builds an aborted report for one play. The required ids are trimmed and checked, while
     * receiptId and queueDepth are written only when given.
     */
    public static String buildAbortedMessage(String sessionId, String deviceSessionId, String runId, long sessionEpoch, long subscriberEpoch, String playId, String reason, String receiptId, String occurredAt, Integer queueDepth, LedgerRecordData stats) throws JSONException {
        JSONObject envelope = PlaybackProtocol.newEnvelope("aborted", sessionId, deviceSessionId);
        envelope.put("runId", PlaybackProtocol.requireText(runId, "runId"));
        envelope.put("sessionEpoch", sessionEpoch);
        envelope.put("subscriberEpoch", subscriberEpoch);
        envelope.put("playId", PlaybackProtocol.requireText(playId, "playId"));
        // requireText runs first, so a blank reason throws instead of falling back. The "aborted"
        // fallback applies only when sanitizing leaves nothing: "!!!" becomes a single underscore,
        // the underscore is stripped to "", and "aborted" is sent.
        envelope.put("reason", PlaybackProtocol.sanitizeId(PlaybackProtocol.requireText(reason, "reason"), "aborted"));
        if (receiptId != null && !receiptId.trim().isEmpty()) {
            envelope.put("receiptId", receiptId.trim());
        }
        // Negative depths are clamped, so -2 is sent as 0.
        if (queueDepth != null) {
            envelope.put("queueDepth", Math.max(0, queueDepth.intValue()));
        }
        PlaybackProtocol.putPlaybackStats(envelope, stats);
        envelope.put("occurredAt", PlaybackProtocol.requireText(occurredAt, "occurredAt"));
        return envelope.toString();
    }

    /**
     * Copies the ledger stats into the message, and a null stats object adds nothing. Empty
     * strings and negative numbers are left out. actualPlayedMs, decodedDurationMs and
     * chainedStart are always written when stats is present.
     */
    public static void putPlaybackStats(JSONObject message, LedgerRecordData stats) throws JSONException {
        if (stats == null) {
            return;
        }
        // Each of these strings must be non-null, because isEmpty is called on it directly below.
        String handoverFromPlayId = stats.handoverFromPlayId;
        String transitionKind = stats.transitionKind;
        String playedMsBasis = stats.playedMsBasis;
        String completedAt = stats.completedAt;
        String startedAt = stats.startedAt;
        String currentPlayerInstanceId = stats.currentPlayerInstanceId;
        String callbackPlayerInstanceId = stats.callbackPlayerInstanceId;
        String playerInstanceId = stats.playerInstanceId;
        String lateChainFallbackReason = stats.lateChainFallbackReason;
        String lateChain = stats.lateChain;
        String completionSource = stats.completionSource;
        if (!completionSource.isEmpty()) {
            message.put("completionSource", completionSource);
        }
        // assumedOutputDrainMs is reported only together with recoveredStart, and only when it is
        // non-negative.
        if (stats.recoveredStart) {
            message.put("recoveredStart", true);
            if (stats.assumedOutputDrainMs >= 0) {
                message.put("assumedOutputDrainMs", stats.assumedOutputDrainMs);
            }
        }
        // lateChainFallbackReason is written only when lateChain is non-empty.
        if (!lateChain.isEmpty()) {
            message.put("lateChain", lateChain);
            if (!lateChainFallbackReason.isEmpty()) {
                message.put("lateChainFallbackReason", lateChainFallbackReason);
            }
        }
        if (!playerInstanceId.isEmpty()) {
            message.put("playerInstanceId", playerInstanceId);
        }
        if (!callbackPlayerInstanceId.isEmpty()) {
            message.put("callbackPlayerInstanceId", callbackPlayerInstanceId);
        }
        if (!currentPlayerInstanceId.isEmpty()) {
            message.put("currentPlayerInstanceId", currentPlayerInstanceId);
        }
        if (!startedAt.isEmpty()) {
            message.put("startedAt", startedAt);
        }
        if (!completedAt.isEmpty()) {
            message.put("completedAt", completedAt);
        }
        message.put("actualPlayedMs", stats.actualPlayedMs);
        message.put("decodedDurationMs", stats.decodedDurationMs);
        message.put("chainedStart", stats.chainedStart);
        if (stats.playerPositionMs >= 0) {
            message.put("playerPositionMs", stats.playerPositionMs);
        }
        if (stats.monotonicPlayedMs >= 0) {
            message.put("monotonicPlayedMs", stats.monotonicPlayedMs);
        }
        if (!playedMsBasis.isEmpty()) {
            message.put("playedMsBasis", playedMsBasis);
        }
        // All handover fields depend on transitionKind. With an empty kind none of them is
        // written, including designedBreathMs, targetNaturalPauseMs and builtInBoundarySilenceMs,
        // which are otherwise written unconditionally.
        if (!transitionKind.isEmpty()) {
            message.put("transitionKind", transitionKind);
            if (!handoverFromPlayId.isEmpty()) {
                message.put("handoverFromPlayId", handoverFromPlayId);
            }
            if (stats.handoverGapMs >= 0) {
                message.put("handoverGapMs", stats.handoverGapMs);
            }
            message.put("designedBreathMs", stats.designedBreathMs);
            if (stats.underrunExcessMs >= 0) {
                message.put("underrunExcessMs", stats.underrunExcessMs);
            }
            message.put("targetNaturalPauseMs", stats.targetNaturalPauseMs);
            message.put("builtInBoundarySilenceMs", stats.builtInBoundarySilenceMs);
        }
        // leadingSilenceMs gates the whole silence group. When it is negative, trailing silence,
        // the pause count and the pause percentiles are omitted too, whatever their values.
        if (stats.leadingSilenceMs >= 0) {
            message.put("leadingSilenceMs", stats.leadingSilenceMs);
            message.put("trailingSilenceMs", stats.trailingSilenceMs);
            message.put("internalPauseCount", stats.internalPauseCount);
            message.put("internalPauseP50Ms", stats.internalPauseP50Ms);
            message.put("internalPauseP95Ms", stats.internalPauseP95Ms);
            message.put("internalPauseMaxMs", stats.internalPauseMaxMs);
        }
    }

    /**
     * Creates the header shared by every message. Both session ids are trimmed, so " abc " is sent
     * as "abc". A blank id throws before any type-specific field is added.
     */
    public static JSONObject newEnvelope(String type, String sessionId, String deviceSessionId) throws JSONException {
        JSONObject envelope = new JSONObject();
        envelope.put("schemaVersion", 2);
        envelope.put("type", type);
        envelope.put("sessionId", PlaybackProtocol.requireText(sessionId, "sessionId"));
        envelope.put("deviceSessionId", PlaybackProtocol.requireText(deviceSessionId, "deviceSessionId"));
        return envelope;
    }

    /**
     * Turns a subscription record into client_ready. productId becomes the session id,
     * purchaseToken the run id, and startMillis and endMillis the two epochs, so both millis
     * values must be positive. carryOver is forwarded only when the record is locked; otherwise
     * null is passed and no carryOver field appears.
     */
    public static String buildClientReadyFromSubscribed(SubscriptionInfo subscriptionInfo, String deviceSessionId, DurableState durableState, boolean paused, JSONObject device, JSONObject carryOver) throws JSONException {
        if (!subscriptionInfo.isTypeTwo()) {
            throw new IllegalArgumentException("A v2 subscribed message is required.");
        }
        return PlaybackProtocol.buildClientReadyMessage(subscriptionInfo.productId, deviceSessionId, subscriptionInfo.purchaseToken, subscriptionInfo.startMillis, subscriptionInfo.endMillis, durableState, paused, device, subscriptionInfo.locked ? carryOver : null);
    }

    public static String buildClientReadyMessage(String sessionId, String deviceSessionId, String runToken, long sessionEpoch, long subscriberEpoch, DurableState durableState, boolean paused, JSONObject device, JSONObject carryOver) throws JSONException {
        // A zero or negative epoch throws here, before any JSON is built, even when every other
        // argument is valid.
        if (sessionEpoch <= 0L || subscriberEpoch <= 0L) {
            throw new IllegalArgumentException("Client-ready epochs must be positive.");
        }
        JSONObject root = PlaybackProtocol.newEnvelope("client_ready", sessionId, deviceSessionId);
        root.put("device", device);
        root.put("runId", PlaybackProtocol.requireText(runToken, "runId"));
        root.put("sessionEpoch", sessionEpoch);
        root.put("subscriberEpoch", subscriberEpoch);
        root.put("audioOutput", "speaker");
        root.put("paused", paused);
        if (carryOver != null) {
            root.put("carryOver", carryOver);
        }
        // The queue capacities are fixed at 6 for interaction and 5 for idle, regardless of the
        // arguments.
        JSONObject queueCapacity = new JSONObject();
        queueCapacity.put("interaction", 6);
        queueCapacity.put("idle", 5);
        root.put("queueCapacity", queueCapacity);
        // When a durable state is given, a durableState object is always added, even if every
        // inner field is skipped and it ends up empty. The four last-id strings must be non-null,
        // because isEmpty is called on them. The two lists may be null or empty, and are then left
        // out.
        if (durableState != null) {
            List<?> startedPlayIds = (List<?>)durableState.startedPlayIds;
            List<?> completedPlayIds = (List<?>)durableState.completedPlayIds;
            String lastAcceptedPlayId = (String)durableState.lastAcceptedPlayId;
            String lastCompletedPlayId = (String)durableState.lastCompletedPlayId;
            String lastStartedPlayId = (String)durableState.lastStartedPlayId;
            String lastPreparedPlayId = (String)durableState.lastPreparedPlayId;
            JSONObject state = new JSONObject();
            if (!lastPreparedPlayId.isEmpty()) {
                state.put("lastPreparedPlayId", lastPreparedPlayId);
            }
            if (!lastStartedPlayId.isEmpty()) {
                state.put("lastStartedPlayId", lastStartedPlayId);
            }
            if (!lastCompletedPlayId.isEmpty()) {
                state.put("lastCompletedPlayId", lastCompletedPlayId);
            }
            if (!lastAcceptedPlayId.isEmpty()) {
                state.put("lastAcceptedPlayId", lastAcceptedPlayId);
            }
            if (completedPlayIds != null && !completedPlayIds.isEmpty()) {
                state.put("completedPlayIds", new JSONArray(completedPlayIds));
            }
            if (startedPlayIds != null && !startedPlayIds.isEmpty()) {
                state.put("startedPlayIds", new JSONArray(startedPlayIds));
            }
            root.put("durableState", state);
        }
        return root.toString();
    }

    /**
     * Builds a completed report. acousticMs is clamped at zero, so -15 is sent as 0.
     * tailUnplayedMs is written only when it is given and non-negative. fence is passed through
     * unchanged.
     */
    public static String buildCompletedMessage(String sessionId, String deviceSessionId, String runId, long sessionEpoch, long subscriberEpoch, String playId, long acousticMs, long fence, String receiptId, String occurredAt, Integer queueDepth, Long tailUnplayedMs, LedgerRecordData stats) throws JSONException {
        JSONObject message = PlaybackProtocol.newEnvelope("completed", sessionId, deviceSessionId);
        message.put("runId", PlaybackProtocol.requireText(runId, "runId"));
        message.put("sessionEpoch", sessionEpoch);
        message.put("subscriberEpoch", subscriberEpoch);
        message.put("playId", PlaybackProtocol.requireText(playId, "playId"));
        message.put("acousticMs", Math.max(0L, acousticMs));
        message.put("fence", fence);
        if (receiptId != null && !receiptId.trim().isEmpty()) {
            message.put("receiptId", receiptId.trim());
        }
        if (queueDepth != null) {
            message.put("queueDepth", Math.max(0, queueDepth.intValue()));
        }
        if (tailUnplayedMs != null && tailUnplayedMs >= 0L) {
            message.put("tailUnplayedMs", (long)tailUnplayedMs);
        }
        PlaybackProtocol.putPlaybackStats(message, stats);
        message.put("occurredAt", PlaybackProtocol.requireText(occurredAt, "occurredAt"));
        return message.toString();
    }

    /**
     * Acknowledges a playback control. The identity fields are copied from the record without
     * trimming, except that newEnvelope still checks control.sessionId and the device session id.
     * controlType is sent under the key "action".
     */
    public static String buildControlAppliedMessage(app.live.PlaybackControlRecord control, String deviceSessionId, int queueDepth, String appliedAt) throws JSONException {
        if (control == null) {
            throw new IllegalArgumentException("Playback control is required.");
        }
        JSONObject message = PlaybackProtocol.newEnvelope("control_applied", control.sessionId, deviceSessionId);
        message.put("runId", control.runId);
        message.put("sessionEpoch", control.sessionEpoch);
        message.put("subscriberEpoch", control.subscriberEpoch);
        message.put("controlSeq", control.controlSeq);
        message.put("deliveryWatermark", control.deliveryWatermark);
        message.put("action", control.controlType);
        message.put("reasonCode", control.reasonCode);
        message.put("queueDepth", Math.max(0, queueDepth));
        message.put("appliedAt", PlaybackProtocol.requireText(appliedAt, "appliedAt"));
        return message.toString();
    }

    /**
     * Builds a heartbeat with optional vitals and sound objects. An empty JSONObject (length 0) is
     * treated like null and omitted.
     */
    public static String buildHeartbeatMessage(String sessionId, String deviceSessionId, String runId, long sessionEpoch, long subscriberEpoch, JSONObject vitals, JSONObject sound) throws JSONException {
        if (sessionEpoch <= 0L || subscriberEpoch <= 0L) {
            throw new IllegalArgumentException("Heartbeat epochs must be positive.");
        }
        JSONObject message = PlaybackProtocol.newEnvelope("heartbeat", sessionId, deviceSessionId);
        message.put("runId", PlaybackProtocol.requireText(runId, "runId"));
        message.put("sessionEpoch", sessionEpoch);
        message.put("subscriberEpoch", subscriberEpoch);
        if (vitals != null && vitals.length() > 0) {
            message.put("vitals", vitals);
        }
        if (sound != null && sound.length() > 0) {
            message.put("sound", sound);
        }
        return message.toString();
    }

    /**
     * Wraps captured platform batches. The list must be non-empty, and each element must be a
     * JSONObject or the cast throws ClassCastException. A negative capturedAt is sent as 0.
     */
    public static String buildPlatformBatchMessage(String sessionId, String deviceSessionId, String runId, long sessionEpoch, long subscriberEpoch, long capturedAt, ArrayList batches) throws JSONException {
        if (sessionEpoch <= 0L || subscriberEpoch <= 0L) {
            throw new IllegalArgumentException("Platform batch epochs must be positive.");
        }
        if (batches.isEmpty()) {
            throw new IllegalArgumentException("A platform batch needs at least one message.");
        }
        JSONObject root = PlaybackProtocol.newEnvelope("platform_batch", sessionId, deviceSessionId);
        root.put("platform", "wechat_channels");
        root.put("runId", PlaybackProtocol.requireText(runId, "runId"));
        root.put("sessionEpoch", sessionEpoch);
        root.put("subscriberEpoch", subscriberEpoch);
        root.put("capturedAt", Math.max(0L, capturedAt));
        JSONArray array = new JSONArray();
        for (Object value : batches) {
            array.put((JSONObject)value);
        }
        root.put("batches", array);
        return root.toString();
    }

    /**
     * Builds a status report with the same epoch check, fixed platform and capturedAt clamp as the
     * batch message, plus a required state string.
     */
    public static String buildPlatformStatusMessage(String sessionId, String deviceSessionId, String runId, long sessionEpoch, long subscriberEpoch, long capturedAt, String state, String detail) throws JSONException {
        if (sessionEpoch <= 0L || subscriberEpoch <= 0L) {
            throw new IllegalArgumentException("Platform status epochs must be positive.");
        }
        JSONObject root = PlaybackProtocol.newEnvelope("platform_status", sessionId, deviceSessionId);
        root.put("platform", "wechat_channels");
        root.put("runId", PlaybackProtocol.requireText(runId, "runId"));
        root.put("sessionEpoch", sessionEpoch);
        root.put("subscriberEpoch", subscriberEpoch);
        root.put("capturedAt", Math.max(0L, capturedAt));
        root.put("state", PlaybackProtocol.requireText(state, "state"));
        // detail must be non-null, because trim is called on it. After trimming, a blank detail is
        // left out and a longer one keeps only its first 120 characters.
        String cleaned = detail.trim();
        if (!cleaned.isEmpty()) {
            if (cleaned.length() > 120) {
                cleaned = cleaned.substring(0, 120);
            }
            root.put("detail", cleaned);
        }
        return root.toString();
    }

    /**
     * Builds a reconcile message listing one prepared play id, with the started, completed and
     * accepted lists always sent empty. Here the two epochs come first in the parameter list,
     * unlike in the other builders.
     */
    public static String buildReconcileMessage(long sessionEpoch, long subscriberEpoch, String sessionId, String deviceSessionId, String runId, String playId) throws JSONException {
        if (sessionEpoch <= 0L || subscriberEpoch <= 0L) {
            throw new IllegalArgumentException("Reconcile epochs must be positive.");
        }
        JSONObject root = PlaybackProtocol.newEnvelope("reconcile", sessionId, deviceSessionId);
        root.put("runId", PlaybackProtocol.requireText(runId, "runId"));
        root.put("sessionEpoch", sessionEpoch);
        root.put("subscriberEpoch", subscriberEpoch);
        root.put("preparedPlayIds", new JSONArray().put(PlaybackProtocol.requireText(playId, "playId")));
        root.put("startedPlayIds", new JSONArray());
        root.put("completedPlayIds", new JSONArray());
        root.put("acceptedPlayIds", new JSONArray());
        return root.toString();
    }

    /**
     * Trims and returns the value. Null, empty or whitespace-only input throws
     * IllegalArgumentException naming the field, for example "runId is required.".
     */
    public static String requireText(String value, String name) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(name + " is required.");
        }
        return trimmed;
    }

    /**
     * Reduces free text to an identifier of at most 120 characters. It returns fallback only for
     * blank input or when nothing usable remains.
     */
    public static String sanitizeId(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return fallback;
        }
        if (IDENTIFIER_PATTERN.matcher(trimmed).matches()) {
            if (trimmed.length() <= 120) return trimmed;
            return trimmed.substring(0, 120);
        }
        // When a value fails the pattern but the text before its first colon passes, only that
        // prefix is kept, so "timeout: player gone" becomes "timeout". A colon at index 0 gives no
        // prefix and is skipped.
        int colon = trimmed.indexOf(':');
        if (colon > 0) {
            String prefix = trimmed.substring(0, colon).trim();
            if (IDENTIFIER_PATTERN.matcher(prefix).matches()) {
                if (prefix.length() <= 120) return prefix;
                return prefix.substring(0, 120);
            }
        }
        // As a last resort, each run of disallowed characters becomes one underscore and leading
        // and trailing underscores are removed, so "bad reason!" becomes "bad_reason".
        String cleaned = trimmed.replaceAll("[^A-Za-z0-9._:-]+", "_").replaceAll("^_+|_+$", "");
        String result = cleaned.isEmpty() ? fallback : cleaned;
        if (result.length() <= 120) return result;
        return result.substring(0, 120);
    }

    /**
     * Builds a started report. Unlike the completed and aborted builders, this one always writes
     * queueDepth, so the argument must be non-null.
     */
    public static String buildStartedMessage(String sessionId, String deviceSessionId, String runId, long sessionEpoch, long subscriberEpoch, String playId, long fence, String receiptId, String occurredAt, Integer queueDepth, LedgerRecordData stats) throws JSONException {
        JSONObject message = PlaybackProtocol.newEnvelope("started", sessionId, deviceSessionId);
        message.put("runId", PlaybackProtocol.requireText(runId, "runId"));
        message.put("sessionEpoch", sessionEpoch);
        message.put("subscriberEpoch", subscriberEpoch);
        message.put("playId", PlaybackProtocol.requireText(playId, "playId"));
        message.put("fence", fence);
        if (receiptId != null && !receiptId.trim().isEmpty()) {
            message.put("receiptId", receiptId.trim());
        }
        message.put("queueDepth", Math.max(0, queueDepth.intValue()));
        PlaybackProtocol.putPlaybackStats(message, stats);
        message.put("occurredAt", PlaybackProtocol.requireText(occurredAt, "occurredAt"));
        return message.toString();
    }

    /**
     * Builds a subscribe message advertising protocolVersion 2 and a fixed list of nine capability
     * names. It carries no run id and no epochs.
     */
    public static String buildSubscribeMessage(String sessionId, String deviceSessionId) throws JSONException {
        JSONObject root = PlaybackProtocol.newEnvelope("subscribe", sessionId, deviceSessionId);
        root.put("protocolVersion", 2);
        JSONArray capabilities = new JSONArray().put("priorityQueue").put("audioCancel").put("playbackReceipts").put("playbackControl").put("attemptReceipts").put("timeBoundPlayback").put("gaplessPlayback").put("asyncStart").put("lateChain");
        root.put("capabilities", capabilities);
        return root.toString();
    }
}
