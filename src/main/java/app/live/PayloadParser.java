/*
 * Turns one raw realtime JSON message into a typed result object. parse reads the type field and
 * picks the branch for that type. The branch checks the fields it requires and either builds the
 * matching result or throws JSONException naming the first missing or invalid field. Some types
 * accept only schemaVersion 2, assistant_audio and subscribed apply stricter rules under it, and
 * the rest ignore it. Shared helpers read values that may arrive under camelCase or snake_case
 * keys or inside a nested snapshot object, and build the audio authorization used by
 * assistant_audio, preload and carry-over entries. All members are static and no mutable state is
 * kept between calls, so parse can be called in any order and from any caller.
 */
package app.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; because the class is abstract, it cannot be instantiated directly.
 */
public abstract class PayloadParser {
    /**
     * Types that need no field parsing and come back as a CodedException holding the type and
     * schema version. parse consults this set only after every explicit branch has failed to
     * match, so control_applied lands here while control_applied_ack has its own branch. The
     * wrapper is unmodifiable, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final Set passthroughTypes = Collections.unmodifiableSet(new HashSet(Arrays.asList("reconcile_ack", "control_applied")));

    /**
     * Returns the first non-empty of the two candidates, else defaultValue; for example ("",
     * "abc", "revoked") gives "abc", and ("", "", "revoked") gives "revoked". isEmpty is called on
     * both candidates, so neither may be null; every caller here passes trimmed optString results.
     */
    public static String firstNonEmpty(String primary, String fallback, String defaultValue) {
        if (!primary.isEmpty()) {
            return primary;
        }
        return fallback.isEmpty() ? defaultValue : fallback;
    }

    /**
     * An absent watermark yields Long.MAX_VALUE, so the value places no upper bound.
     */
    public static long parseDeliveryWatermark(JSONObject payload) throws JSONException {
        if (!payload.has("deliveryWatermark")) {
            return Long.MAX_VALUE;
        }
        // optLong falls back to -1 both when the value is negative and when it cannot be read as a
        // number, so a present value of "abc" or -5 throws, while 0 is accepted.
        long value = payload.optLong("deliveryWatermark", -1L);
        if (value < 0) {
            throw new JSONException("deliveryWatermark must be non-negative.");
        }
        return value;
    }

    /**
     * Dispatches on the required type field through a chain of equality checks, so branch order
     * decides which branch wins only when two checks could match the same string. Within each
     * branch, required fields are checked in order and the first failure throws, so the order of
     * checks decides which error message a malformed payload reports.
     */
    public static TypedError parse(String rawPayload) throws JSONException {
        // Malformed JSON text throws JSONException from this constructor before any type check
        // runs.
        JSONObject payload = new JSONObject(rawPayload);
        String type = requireNonEmptyString(payload, "type", "Realtime payload is missing type.");
        // A missing schemaVersion counts as 1, so any type guarded by requireSchemaVersion2
        // rejects payloads that omit the field.
        int schemaVersion = payload.optInt("schemaVersion", 1);
        if ("assistant_audio".equals(type)) {
            // Only exactly 2 selects the strict rules; a payload with schemaVersion 3 follows the
            // lenient path and must carry sourceEvent.
            boolean v2 = schemaVersion == 2;
            JSONObject sourceEvent = payload.optJSONObject("sourceEvent");
            // Lenient assistant_audio needs sourceEvent because platform, userName and content
            // come only from it; under v2 it is optional, and those three fields become empty
            // strings when it is missing.
            if (!v2 && sourceEvent == null) {
                throw new JSONException("assistant_audio payload is missing sourceEvent.");
            }
            JSONObject audioDiagnostics = payload.optJSONObject("audioDiagnostics");
            JSONObject selection = payload.optJSONObject("selection");
            // Authorization is checked before the checksum, so a v2 payload missing both reports
            // the authorization error first.
            ServerAddress audioAuth = parseAudioAuthorization(payload, v2);
            String checksumSha256 = payload.optString("checksumSha256", "").trim().toLowerCase();
            // A v2 checksum must be 64 lowercase hex characters after trimming and lowercasing,
            // the hex length of a SHA-256 digest; an uppercase value passes because it is
            // lowercased first.
            if (v2 && !checksumSha256.matches("[0-9a-f]{64}")) {
                throw new JSONException("assistant_audio v2 has an invalid checksumSha256.");
            }
            // v2 requires a non-blank sessionId, while the lenient path accepts an empty one.
            String sessionId = v2
                ? requireNonEmptyString(payload, "sessionId", "assistant_audio v2 is missing sessionId.")
                : payload.optString("sessionId", "").trim();
            String platform = sourceEvent == null ? "" : sourceEvent.optString("platform", "").trim();
            String userName = sourceEvent == null ? "" : sourceEvent.optString("userName", "").trim();
            String content = sourceEvent == null ? "" : sourceEvent.optString("content", "").trim();
            String replyText = payload.optString("replyText", "").trim();
            String audioUrl = v2
                ? requireNonEmptyString(payload, "audioUrl", "assistant_audio v2 is missing audioUrl.")
                : payload.optString("audioUrl", "").trim();
            long durationMs = payload.optLong("durationMs", 0);
            // The timestamp comes from createdAt under v2 and from timestamp otherwise; either may
            // be empty because neither is required.
            String timestamp = v2 ? payload.optString("createdAt", "").trim() : payload.optString("timestamp", "").trim();
            if (audioDiagnostics != null) {
                audioDiagnostics.optString("mode", "").trim();
                audioDiagnostics.optString("engine", "").trim();
                audioDiagnostics.optString("reason", "").trim();
            }
            if (selection != null) {
                selection.optString("rule", "").trim();
                selection.optString("productName", "").trim();
                selection.optString("faqQuestion", "").trim();
            }
            // Under the lenient path runId, taskId and audioId are empty, and the three epoch or
            // sequence values are 0; v2 requires each to be non-blank or strictly positive, so a
            // missing or zero deliverySeq throws.
            String runId = v2 ? requireNonEmptyString(payload, "runId", "assistant_audio v2 is missing runId.") : "";
            long sessionEpoch = 0;
            if (v2) {
                sessionEpoch = requirePositiveLong(payload, "sessionEpoch");
            }
            long subscriberEpoch = v2 ? requirePositiveLong(payload, "subscriberEpoch") : 0;
            long deliverySeq = v2 ? requirePositiveLong(payload, "deliverySeq") : 0;
            String taskId = v2 ? requireNonEmptyString(payload, "taskId", "assistant_audio v2 is missing taskId.") : "";
            if (v2) {
                // utteranceId must be present under v2 even though its value is not passed on.
                requireNonEmptyString(payload, "utteranceId", "assistant_audio v2 is missing utteranceId.");
            }
            String audioId = v2
                ? requireNonEmptyString(payload, "audioEventId", "assistant_audio v2 is missing audioEventId.")
                : "";
            payload.optInt("segmentIndex", 0);
            payload.optBoolean("isFinalSegment", true);
            payload.optString("sourceEventId", "").trim();
            // Lenient payloads always report sourceKind "comment" and ignore any value sent; v2
            // must send one.
            String sourceKind = v2
                ? requireNonEmptyString(payload, "sourceKind", "assistant_audio v2 is missing sourceKind.")
                : "comment";
            // The default priority depends on the version: 100 when lenient, 0 under v2, and a
            // sent value overrides either.
            int priority = payload.optInt("priority", v2 ? 0 : 100);
            String deadline = payload.optString("deadlineAt", "").trim();
            String expiresAt = v2
                ? requireNonEmptyString(payload, "expiresAt", "assistant_audio v2 is missing expiresAt.")
                : "";
            String contentType = payload.optString("contentType", "").trim();
            payload.optString("interruptPolicy", "finish_segment").trim();
            String cancellationGroup = payload.optString("cancellationGroup", "").trim();
            // voiceRole defaults to "host" when absent; an explicit value is kept after trimming.
            String voiceRole = payload.optString("voiceRole", "host").trim();
            return new AssistantAudioPayload(schemaVersion, sessionId, platform, userName, content, replyText, audioUrl, durationMs, timestamp, runId, sessionEpoch, subscriberEpoch, deliverySeq, taskId, audioId, sourceKind, priority, deadline, expiresAt, contentType, checksumSha256, cancellationGroup, audioAuth, voiceRole);
        }
        if ("preload".equals(type)) {
            // Preload exists only in schema version 2, so a missing or other version throws before
            // any field is read.
            requireSchemaVersion2("preload", schemaVersion);
            String itemId = requireNonEmptyString(payload, "itemId", "preload is missing itemId.");
            String playId = requireNonEmptyString(payload, "playId", "preload is missing playId.");
            // The asset location may come as url or, failing that, audioUrl; url wins when both
            // are non-blank, and if neither is present the next check throws.
            String audioUrl = firstNonEmpty(
                payload.optString("url", "").trim(),
                payload.optString("audioUrl", "").trim(),
                ""
            );
            if (audioUrl.isEmpty()) {
                throw new JSONException("preload is missing url.");
            }
            // checksum takes precedence over checksumSha256, each lowercased before the
            // 64-hex-character check, so an absent or malformed pair throws.
            String checksum = firstNonEmpty(
                payload.optString("checksum", "").trim().toLowerCase(),
                payload.optString("checksumSha256", "").trim().toLowerCase(),
                ""
            );
            if (!checksum.matches("[0-9a-f]{64}")) {
                throw new JSONException("preload has an invalid checksum.");
            }
            long sequence = payload.optLong("sequence", 0);
            long fence = payload.optLong("fence", 0);
            long ttlMs = payload.optLong("assetTtl", 0);
            // Preload always requires full authorization (token, device session id and expiry)
            // regardless of schemaVersion.
            ServerAddress audioAuth = parseAudioAuthorization(payload, true);
            String sessionId = payload.optString("sessionId", "").trim();
            String runId = payload.optString("runId", "").trim();
            long sessionEpoch = payload.optLong("sessionEpoch", 0);
            long subscriberEpoch = payload.optLong("subscriberEpoch", 0);
            long durationMs = payload.optLong("durationMs", 0);
            String replyText = payload.optString("replyText", "").trim();
            String sourceComment = payload.optString("sourceComment", "").trim();
            String sourceUserName = payload.optString("sourceUserName", "").trim();
            String sourcePlatform = payload.optString("sourcePlatform", "").trim();
            // Unlike assistant_audio, preload defaults sourceKind to "idle_mainline" and
            // contentType to "audio/mpeg" when they are absent.
            String sourceKind = payload.optString("sourceKind", "idle_mainline").trim();
            int priority = payload.optInt("priority", 0);
            String contentType = payload.optString("contentType", "audio/mpeg").trim();
            String cancellationGroup = payload.optString("cancellationGroup", "").trim();
            SessionSettings sessionSettings = null;
            JSONObject profile = payload.optJSONObject("pauseProfile");
            // The pause profile is optional and used only when its schemaVersion string matches
            // exactly; any other profile is ignored and sessionSettings stays null, without
            // failing the preload.
            if (profile != null && "wav-pause-profile/v1".equals(profile.optString("schemaVersion", ""))) {
                double thresholdDbfs = profile.optDouble("thresholdDbfs", Double.NaN);
                // The threshold must be finite and within -90 to -10 dBFS inclusive; for example
                // -30 passes, while a missing value reads as NaN and fails.
                boolean validProfile = Double.isFinite(thresholdDbfs)
                    && thresholdDbfs >= -90d
                    && thresholdDbfs <= -10d;
                String[] keys = new String[]{
                    "windowMs",
                    "minSilenceMs",
                    "leadingSilenceMs",
                    "trailingSilenceMs",
                    "internalPauseCount",
                    "internalPauseP50Ms",
                    "internalPauseP95Ms",
                    "internalPauseMaxMs"
                };
                // Every key must be present and within 0 to 86,400,000 milliseconds (one day); the
                // first key that fails clears validProfile and stops the scan.
                for (String key : keys) {
                    long value = profile.optLong(key, -1L);
                    // The has check rejects a missing key outright, and optLong's -1 default
                    // rejects a present but non-numeric value through the negative test.
                    if (!profile.has(key) || value < 0L || value > 86_400_000L) {
                        validProfile = false;
                        break;
                    }
                }
                // Values are read again here rather than kept from the loop; the loop has already
                // proved each is a number in range.
                if (validProfile) {
                    sessionSettings = new SessionSettings(
                        profile.optLong("windowMs"),
                        profile.optLong("minSilenceMs"),
                        profile.optLong("leadingSilenceMs"),
                        profile.optLong("trailingSilenceMs"),
                        profile.optLong("internalPauseCount"),
                        profile.optLong("internalPauseP50Ms"),
                        profile.optLong("internalPauseP95Ms"),
                        profile.optLong("internalPauseMaxMs")
                    );
                }
            }
            String preloadVoiceRole = payload.optString("voiceRole", "host").trim();
            // Optional scheduling fields are set on the built object after construction rather
            // than through the constructor.
            PreloadPayload track = new PreloadPayload(schemaVersion, sessionId, runId, sessionEpoch, subscriberEpoch, itemId, playId, audioUrl, checksum, sequence, fence, ttlMs, durationMs, replyText, sourceComment, sourceUserName, sourcePlatform, sourceKind, priority, contentType, cancellationGroup, audioAuth, sessionSettings, preloadVoiceRole);
            // Negative runway sizes are clamped to 0, so -3 becomes 0 while 4 stays 4.
            track.openingRunwaySize = Math.max(0, payload.optInt("openingRunwaySize", 0));
            // Only the exact string "after_current" sets the insert flag; any other or missing
            // value leaves it false.
            track.insertAfterCurrent = "after_current".equals(payload.optString("insertion", "").trim());
            track.playbackClass = payload.optString("playbackClass", "").trim();
            // Negative playback window bounds clamp to 0, the same value an absent bound gets.
            track.playbackNotBefore = Math.max(0L, payload.optLong("playbackNotBefore", 0));
            track.playbackValidUntil = Math.max(0L, payload.optLong("playbackValidUntil", 0));
            return track;
        }
        if ("authorize".equals(type)) {
            requireSchemaVersion2("authorize", schemaVersion);
            // Authorize requires only playId; fence defaults to 0 when absent.
            String playId = requireNonEmptyString(payload, "playId", "authorize is missing playId.");
            long fence = payload.optLong("fence", 0);
            payload.optString("notBefore", "").trim();
            payload.optString("sessionId", "").trim();
            payload.optString("runId", "").trim();
            payload.optLong("sessionEpoch", 0);
            payload.optLong("subscriberEpoch", 0);
            return new AuthorizeEvent(schemaVersion, fence, playId);
        }
        if ("revoke".equals(type)) {
            requireSchemaVersion2("revoke", schemaVersion);
            String playId = requireNonEmptyString(payload, "playId", "revoke is missing playId.");
            // The revoke reason prefers reason over reasonCode and falls back to "revoked";
            // audio_cancel below checks these two keys in the opposite order.
            String reason = firstNonEmpty(payload.optString("reason", "").trim(), payload.optString("reasonCode", "").trim(), "revoked");
            payload.optString("sessionId", "").trim();
            payload.optString("runId", "").trim();
            payload.optLong("sessionEpoch", 0);
            payload.optLong("subscriberEpoch", 0);
            return new RevokeError(schemaVersion, playId, reason);
        }
        if ("accepted".equals(type)) {
            requireSchemaVersion2("accepted", schemaVersion);
            // Accepted identifies the play by playId or, failing that, audioEventId; an empty
            // result from both throws.
            String playId = firstNonEmpty(
                payload.optString("playId", "").trim(),
                payload.optString("audioEventId", "").trim(),
                ""
            );
            if (playId.isEmpty()) {
                throw new JSONException("accepted is missing playId.");
            }
            payload.optString("receiptId", "").trim();
            payload.optString("sessionId", "").trim();
            payload.optString("runId", "").trim();
            return new AcceptedResult(playId, schemaVersion);
        }
        if ("aborted_ack".equals(type)) {
            requireSchemaVersion2("aborted_ack", schemaVersion);
            String playId = requireNonEmptyString(payload, "playId", "aborted_ack is missing playId.");
            // An explicit accepted:false turns the reply into a CodedException tagged aborted_ack;
            // an absent flag counts as accepted. playId is checked first, so a rejection still
            // needs one.
            if (payload.has("accepted") && !payload.optBoolean("accepted", false)) {
                return new CodedException("aborted_ack", schemaVersion);
            }
            payload.optString("sessionId", "").trim();
            payload.optString("receiptId", "").trim();
            return new AbortedAckMessage(playId, schemaVersion);
        }
        // adapter_status has no schema version check and accepts a missing status as an empty
        // string.
        if ("adapter_status".equals(type)) {
            payload.optString("sessionId", "").trim();
            payload.optString("adapterId", "").trim();
            String status = payload.optString("status", "").trim();
            payload.optString("message", "").trim();
            payload.optString("timestamp", "").trim();
            return new AdapterStatusEvent(status, schemaVersion);
        }
        if ("subscribed".equals(type)) {
            // Any version other than 2 yields a minimal subscription: empty runId and
            // playbackEngine, zero epochs, no carry-over recovery and no interaction insert, but
            // balance and merchant fields are still read.
            if (schemaVersion != 2) {
                String sessionId = payload.optString("sessionId", "").trim();
                String balanceLowLevel = readBalanceLowLevel(payload);
                boolean balanceExhausted = isBalanceExhausted(payload);
                boolean merchantPaused = isMerchantPaused(payload);
                UsageLimits usageLimits = parseBalanceSnapshot(payload);
                return new SubscriptionInfo(schemaVersion, sessionId, "", 0, 0, balanceLowLevel, balanceExhausted, merchantPaused, usageLimits, "", false, null);
            }
            // v2 subscription needs session identity, positive epochs and a lease expiry before
            // any balance data is read.
            String sessionId = requireNonEmptyString(payload, "sessionId", "subscribed v2 is missing sessionId.");
            String runId = requireNonEmptyString(payload, "runId", "subscribed v2 is missing runId.");
            long sessionEpoch = requirePositiveLong(payload, "sessionEpoch");
            long subscriberEpoch = requirePositiveLong(payload, "subscriberEpoch");
            requireNonEmptyString(payload, "leaseExpiresAt", "subscribed v2 is missing leaseExpiresAt.");
            String balanceLowLevel = readBalanceLowLevel(payload);
            boolean balanceExhausted = isBalanceExhausted(payload);
            boolean merchantPaused = isMerchantPaused(payload);
            UsageLimits usageLimits = parseBalanceSnapshot(payload);
            String playbackEngine = payload.optString("playbackEngine", "").trim();
            boolean carryOverRecovery = payload.optBoolean("carryOverRecovery", false);
            InteractionInsert interactionInsert = null;
            // The insert setting is taken only when interactionInsert is an object whose mode is
            // the string "after_current"; any other shape leaves it null.
            Object rawInsert = payload.opt("interactionInsert");
            if (rawInsert instanceof JSONObject) {
                JSONObject insertPayload = (JSONObject) rawInsert;
                Object rawMode = insertPayload.opt("mode");
                if (rawMode instanceof String && "after_current".equals((String) rawMode)) {
                    Object rawDecideLeadMs = insertPayload.opt("decideLeadMs");
                    if (rawDecideLeadMs instanceof Number) {
                        // Only a JSON number passes the earlier check, so "1200" as a string is
                        // ignored; a number such as 1200 is accepted, while 1200.5 or 799 is
                        // rejected.
                        double decideLeadMs = ((Number) rawDecideLeadMs).doubleValue();
                        // Only whole milliseconds between 800 and 5000 are accepted.
                        if (!Double.isNaN(decideLeadMs)
                            && !Double.isInfinite(decideLeadMs)
                            && decideLeadMs == Math.rint(decideLeadMs)
                            && decideLeadMs >= 800
                            && decideLeadMs <= 5000) {
                            // The first constructor argument is always 1 on this path, and the
                            // cast is exact because the value was checked to be whole and within
                            // range.
                            interactionInsert = new InteractionInsert(1, (long) decideLeadMs);
                        }
                    }
                }
            }
            return new SubscriptionInfo(schemaVersion, sessionId, runId, sessionEpoch, subscriberEpoch, balanceLowLevel, balanceExhausted, merchantPaused, usageLimits, playbackEngine, carryOverRecovery, interactionInsert);
        }
        if ("client_ready_ack".equals(type)) {
            requireSchemaVersion2("client_ready_ack", schemaVersion);
            // An explicit ready:false returns a CodedException before any identity check, so a
            // refusal needs no session fields; an absent flag is treated as ready.
            if (payload.has("ready") && !payload.optBoolean("ready", false)) {
                return new CodedException("client_ready_ack", schemaVersion);
            }
            String sessionId = requireNonEmptyString(payload, "sessionId", "client_ready_ack v2 is missing sessionId.");
            String runId = requireNonEmptyString(payload, "runId", "client_ready_ack v2 is missing runId.");
            long sessionEpoch = requirePositiveLong(payload, "sessionEpoch");
            long subscriberEpoch = requirePositiveLong(payload, "subscriberEpoch");
            requireNonEmptyString(payload, "leaseExpiresAt", "client_ready_ack v2 is missing leaseExpiresAt.");
            String deviceSessionId = payload.optString("deviceSessionId", "").trim();
            List carryOverAuthorizations;
            // Omitting carry-over authorizations yields the shared empty list rather than an
            // error.
            if (!payload.has("carryOverAuthorizations")) {
                carryOverAuthorizations = Collections.EMPTY_LIST;
            } else {
                JSONArray array = payload.optJSONArray("carryOverAuthorizations");
                // A present key whose value is not an array, or an array of more than 16 entries,
                // throws.
                if (array == null || array.length() > 16) {
                    throw new JSONException("Invalid carry-over authorizations");
                }
                ArrayList entries = new ArrayList();
                HashSet seenPlayIds = new HashSet();
                for (int index = 0; index < array.length(); index++) {
                    // getJSONObject throws when an element is not an object.
                    JSONObject item = array.getJSONObject(index);
                    String playId = requireNonEmptyString(item, "playId", "Missing carry-over playId");
                    // HashSet.add returns false for a repeat, so a duplicated playId rejects the
                    // whole reply, as does an entry lacking an audioAuthorization object.
                    if (!seenPlayIds.add(playId) || item.optJSONObject("audioAuthorization") == null) {
                        throw new JSONException("Invalid carry-over authorization entry");
                    }
                    // Each entry is parsed with the strict rules, so its token, device session id
                    // and expiry must all resolve, or the reply throws.
                    entries.add(new KeyedValue(playId, parseAudioAuthorization(item, true)));
                }
                // The list is wrapped unmodifiable, so callers cannot alter the parsed carry-over
                // set.
                carryOverAuthorizations = Collections.unmodifiableList(entries);
            }
            return new ClientReadyAck(schemaVersion, sessionId, runId, sessionEpoch, subscriberEpoch, deviceSessionId, carryOverAuthorizations);
        }
        if ("heartbeat_ack".equals(type)) {
            requireSchemaVersion2("heartbeat_ack", schemaVersion);
            String sessionId = requireNonEmptyString(payload, "sessionId", "heartbeat_ack v2 is missing sessionId.");
            String runId = requireNonEmptyString(payload, "runId", "heartbeat_ack v2 is missing runId.");
            long sessionEpoch = requirePositiveLong(payload, "sessionEpoch");
            long subscriberEpoch = requirePositiveLong(payload, "subscriberEpoch");
            requireNonEmptyString(payload, "leaseExpiresAt", "heartbeat_ack v2 is missing leaseExpiresAt.");
            // Balance fields absent from a heartbeat come back as -1 counts and an empty
            // exhaustedAt, through parseBalanceSnapshot.
            UsageLimits usageLimits = parseBalanceSnapshot(payload);
            return new HeartbeatAck(schemaVersion, sessionId, runId, sessionEpoch, subscriberEpoch, usageLimits);
        }
        if ("playback_receipt_ack".equals(type)) {
            requireSchemaVersion2("playback_receipt_ack", schemaVersion);
            // Both flags must be present even though a false value is valid; their presence is
            // checked before state is validated.
            if (!payload.has("accepted") || !payload.has("duplicate")) {
                throw new JSONException("playback_receipt_ack v2 is missing disposition flags.");
            }
            String state = requireNonEmptyString(payload, "state", "playback_receipt_ack v2 is missing state.");
            // state must be one of six exact lowercase values; any other value, including a
            // different letter case, throws.
            if (!"queued".equals(state)
                && !"started".equals(state)
                && !"completed".equals(state)
                && !"skipped".equals(state)
                && !"expired".equals(state)
                && !"failed".equals(state)) {
                throw new JSONException("playback_receipt_ack v2 has an invalid state.");
            }
            String receiptId = requireNonEmptyString(payload, "receiptId", "playback_receipt_ack v2 is missing receiptId.");
            String audioEventId = requireNonEmptyString(payload, "audioEventId", "playback_receipt_ack v2 is missing audioEventId.");
            boolean accepted = payload.optBoolean("accepted", false);
            boolean duplicate = payload.optBoolean("duplicate", false);
            boolean stale = payload.optBoolean("stale", false);
            return new PlaybackReceiptAckPayload(schemaVersion, receiptId, audioEventId, state, accepted, duplicate, stale);
        }
        if ("control_applied_ack".equals(type)) {
            requireSchemaVersion2("control_applied_ack", schemaVersion);
            if (!payload.has("accepted") || !payload.has("duplicate")) {
                throw new JSONException("control_applied_ack v2 is missing disposition flags.");
            }
            // controlSeq is mandatory and must be positive here, unlike the optional controlSeq of
            // audio_cancel and playback_control.
            long controlSeq = requirePositiveLong(payload, "controlSeq");
            boolean accepted = payload.optBoolean("accepted", false);
            boolean duplicate = payload.optBoolean("duplicate", false);
            return new ControlAppliedAck(schemaVersion, controlSeq, accepted, duplicate);
        }
        if ("audio_cancel".equals(type)) {
            requireSchemaVersion2("audio_cancel", schemaVersion);
            // cancellationGroup takes precedence; cancelGroup is read only when the former is
            // blank.
            String cancellationGroup = payload.optString("cancellationGroup", "").trim();
            if (cancellationGroup.isEmpty()) {
                cancellationGroup = payload.optString("cancelGroup", "").trim();
            }
            String audioEventId = payload.optString("audioEventId", "").trim();
            // At least one target is needed: a group, a single event id, or both.
            if (cancellationGroup.isEmpty() && audioEventId.isEmpty()) {
                throw new JSONException("audio_cancel v2 requires cancellationGroup or audioEventId.");
            }
            String sessionId = requireNonEmptyString(payload, "sessionId", "audio_cancel v2 is missing sessionId.");
            String runId = requireNonEmptyString(payload, "runId", "audio_cancel v2 is missing runId.");
            long sessionEpoch = requirePositiveLong(payload, "sessionEpoch");
            long subscriberEpoch = requirePositiveLong(payload, "subscriberEpoch");
            // controlSeq is optional, giving 0 when absent, but once present it must be positive,
            // so an explicit 0 throws.
            long controlSeq = !payload.has("controlSeq") ? 0 : requirePositiveLong(payload, "controlSeq");
            // Without a deliveryWatermark the cancel carries Long.MAX_VALUE.
            long deliveryWatermark = parseDeliveryWatermark(payload);
            // Reason resolution prefers reasonCode, then reason, then "audio_cancelled".
            String reason = firstNonEmpty(payload.optString("reasonCode", "").trim(), payload.optString("reason", "").trim(), "audio_cancelled");
            return new AudioCancelEvent(schemaVersion, sessionId, runId, sessionEpoch, subscriberEpoch, controlSeq, deliveryWatermark, cancellationGroup, audioEventId, reason);
        }
        if ("playback_control".equals(type)) {
            requireSchemaVersion2("playback_control", schemaVersion);
            String action = requireNonEmptyString(payload, "action", "playback_control v2 is missing action.");
            // Only these seven exact action names are accepted; any other action throws before
            // session fields are checked.
            if (!"clear_all".equals(action)
                && !"fade_current".equals(action)
                && !"stop_current".equals(action)
                && !"pause".equals(action)
                && !"resume".equals(action)
                && !"human_takeover".equals(action)
                && !"stop".equals(action)) {
                throw new JSONException("playback_control v2 has an unsupported action.");
            }
            String sessionId = requireNonEmptyString(payload, "sessionId", "playback_control v2 is missing sessionId.");
            String runId = requireNonEmptyString(payload, "runId", "playback_control v2 is missing runId.");
            long sessionEpoch = requirePositiveLong(payload, "sessionEpoch");
            long subscriberEpoch = requirePositiveLong(payload, "subscriberEpoch");
            long controlSeq = !payload.has("controlSeq") ? 0 : requirePositiveLong(payload, "controlSeq");
            long deliveryWatermark = parseDeliveryWatermark(payload);
            String reasonCode = payload.optString("reasonCode", "playback_control").trim();
            return new PlaybackControlRecord(schemaVersion, sessionEpoch, subscriberEpoch, controlSeq, deliveryWatermark, sessionId, runId, action, reasonCode);
        }
        // A generic control message dispatches on its action field; an unknown or missing action
        // becomes an ImportError carrying the type "control".
        if ("control".equals(type)) {
            String action = payload.optString("action", "").trim();
            if ("balance_low".equals(action)) {
                return parseBalanceLow(schemaVersion, payload);
            }
            if ("balance_exhausted".equals(action)) {
                payload.optString("sessionId", "").trim();
                payload.optString("runId", "").trim();
                UsageLimits usageLimits = parseBalanceSnapshot(payload);
                return new BalanceExhaustedError(schemaVersion, usageLimits);
            }
            return new ImportError(type, schemaVersion);
        }
        // A top-level balance_low and a control with action balance_low go through the same parser
        // and give the same result.
        if ("balance_low".equals(type)) {
            return parseBalanceLow(schemaVersion, payload);
        }
        if ("balance_exhausted".equals(type)) {
            payload.optString("sessionId", "").trim();
            payload.optString("runId", "").trim();
            UsageLimits usageLimits = parseBalanceSnapshot(payload);
            return new BalanceExhaustedError(schemaVersion, usageLimits);
        }
        if ("balance_restored".equals(type)) {
            payload.optString("sessionId", "").trim();
            payload.optString("runId", "").trim();
            return new LabeledEntry(type, schemaVersion);
        }
        if ("start_status".equals(type)) {
            // SessionStatus.fromJson returning null yields an ImportError instead of an exception.
            SessionStatus sessionStatus = SessionStatus.fromJson(payload);
            return sessionStatus == null ? new ImportError(type, schemaVersion) : new StartStatusEvent(schemaVersion, sessionStatus);
        }
        if ("finishing".equals(type)) {
            payload.optString("sessionId", "").trim();
            payload.optString("runId", "").trim();
            return new SimpleError(type, schemaVersion);
        }
        if ("error".equals(type)) {
            // A missing or non-object error field gives empty strings and a zero status code
            // rather than throwing.
            JSONObject error = payload.optJSONObject("error");
            String code = error == null ? "" : error.optString("code", "").trim();
            String message = error == null ? "" : error.optString("message", "").trim();
            int statusCode = error == null ? 0 : error.optInt("statusCode", 0);
            String receiptId = error == null ? "" : error.optString("receiptId", "").trim();
            String playId = error == null ? "" : error.optString("playId", "").trim();
            return new ServiceError(schemaVersion, code, message, statusCode, receiptId, playId);
        }
        if (passthroughTypes.contains(type)) {
            return new CodedException(type, schemaVersion);
        }
        // Any unrecognised type falls through to an ImportError carrying that type, so unknown
        // messages never throw once type is present.
        return new ImportError(type, schemaVersion);
    }

    /**
     * Builds the audio authorization from up to three places: the audioAuthorization object, a
     * flat audioAuthorizationToken key, and an audioHeaders object. With v2 false, missing values
     * become empty strings; with v2 true, any missing value throws. The final argument is always
     * false.
     */
    public static ServerAddress parseAudioAuthorization(JSONObject payload, boolean v2) throws JSONException {
        JSONObject authorization = payload.optJSONObject("audioAuthorization");
        JSONObject headers = payload.optJSONObject("audioHeaders");
        String token = authorization == null ? "" : authorization.optString("token", "").trim();
        String deviceSessionId = authorization == null ? "" : authorization.optString("deviceSessionId", "").trim();
        String expiresAt = authorization == null ? "" : authorization.optString("expiresAt", "").trim();
        // Token precedence: the authorization object, then audioAuthorizationToken, then the
        // x-audio-authorization header; each later source is read only when every earlier one is
        // blank.
        if (token.isEmpty()) {
            token = payload.optString("audioAuthorizationToken", "").trim();
        }
        if (token.isEmpty() && headers != null) {
            token = headers.optString("x-audio-authorization", "").trim();
        }
        // The device session id falls back only to the x-device-session-id header; expiresAt has
        // no fallback, so under strict rules an audioAuthorization object is needed for its
        // expiry.
        if (deviceSessionId.isEmpty() && headers != null) {
            deviceSessionId = headers.optString("x-device-session-id", "").trim();
        }
        // For example, a header-supplied token and device session id with no authorization object
        // still throw under strict rules because expiresAt is empty. The message names
        // assistant_audio for every caller.
        if (v2 && (token.isEmpty() || deviceSessionId.isEmpty() || expiresAt.isEmpty())) {
            throw new JSONException("assistant_audio v2 is missing private audio authorization.");
        }
        return new ServerAddress(token, deviceSessionId, expiresAt, false);
    }

    /**
     * Only level reaches the result, as an empty string when absent.
     */
    public static BalanceLowError parseBalanceLow(int schemaVersion, JSONObject payload) {
        payload.optString("sessionId", "").trim();
        payload.optString("runId", "").trim();
        payload.optLong("remainingSeconds", 0);
        String level = payload.optString("level", "").trim();
        return new BalanceLowError(level, schemaVersion);
    }

    /**
     * Presence of either top-level key decides the answer without looking at snapshot; top-level
     * balanceExhausted:false with snapshot balanceExhausted:true returns false. Within one level,
     * either spelling being true returns true.
     */
    public static boolean isBalanceExhausted(JSONObject payload) {
        if (payload.has("balanceExhausted") || payload.has("balance_exhausted")) {
            return payload.optBoolean("balanceExhausted", false) || payload.optBoolean("balance_exhausted", false);
        }
        JSONObject snapshot = payload.optJSONObject("snapshot");
        return snapshot != null
            && (snapshot.optBoolean("balanceExhausted", false) || snapshot.optBoolean("balance_exhausted", false));
    }

    /**
     * Lookup order is top-level camelCase, top-level snake_case, snapshot camelCase, then snapshot
     * snake_case; the first non-blank value wins, and the result is empty when none is set.
     */
    public static String readBalanceLowLevel(JSONObject payload) {
        String balanceLowLevel = payload.optString("balanceLowLevel", "").trim();
        if (!balanceLowLevel.isEmpty()) {
            return balanceLowLevel;
        }
        String snakeLevel = payload.optString("balance_low_level", "").trim();
        if (!snakeLevel.isEmpty()) {
            return snakeLevel;
        }
        JSONObject snapshot = payload.optJSONObject("snapshot");
        if (snapshot == null) {
            return "";
        }
        String snapshotCamel = snapshot.optString("balanceLowLevel", "").trim();
        return snapshotCamel.isEmpty() ? snapshot.optString("balance_low_level", "").trim() : snapshotCamel;
    }

    /**
     * Every count uses optLongAlias, so an absent or unreadable count becomes -1; exhaustedAt
     * follows the same four-step lookup order as readBalanceLowLevel and ends empty when not
     * found.
     */
    public static UsageLimits parseBalanceSnapshot(JSONObject payload) {
        long interactionCount = optLongAlias(payload, "interactionCount", "interaction_count");
        String exhaustedAt = payload.optString("exhaustedAt", "").trim();
        if (exhaustedAt.isEmpty()) {
            exhaustedAt = payload.optString("exhausted_at", "").trim();
        }
        if (exhaustedAt.isEmpty()) {
            JSONObject snapshot = payload.optJSONObject("snapshot");
            if (snapshot != null) {
                exhaustedAt = snapshot.optString("exhaustedAt", "").trim();
                if (exhaustedAt.isEmpty()) {
                    exhaustedAt = snapshot.optString("exhausted_at", "").trim();
                }
            }
        }
        long autoStopAfterSeconds = optLongAlias(payload, "autoStopAfterSeconds", "auto_stop_after_seconds");
        long openSeconds = optLongAlias(payload, "openSeconds", "open_seconds");
        return new UsageLimits(interactionCount, autoStopAfterSeconds, openSeconds, exhaustedAt);
    }

    /**
     * Follows the same rule as isBalanceExhausted: either top-level key shadows the snapshot, and
     * either spelling being true at the chosen level returns true.
     */
    public static boolean isMerchantPaused(JSONObject payload) {
        if (payload.has("merchantPaused") || payload.has("merchant_paused")) {
            return payload.optBoolean("merchantPaused", false) || payload.optBoolean("merchant_paused", false);
        }
        JSONObject snapshot = payload.optJSONObject("snapshot");
        return snapshot != null
            && (snapshot.optBoolean("merchantPaused", false) || snapshot.optBoolean("merchant_paused", false));
    }

    /**
     * The first place where a key is present wins, in this order: top-level camelCase, top-level
     * snake_case, snapshot camelCase, snapshot snake_case. A present but non-numeric value returns
     * -1 without trying later places.
     */
    public static long optLongAlias(JSONObject payload, String camel, String snake) {
        if (payload.has(camel)) {
            return payload.optLong(camel, -1);
        }
        if (payload.has(snake)) {
            return payload.optLong(snake, -1);
        }
        JSONObject nested = payload.optJSONObject("snapshot");
        if (nested != null) {
            if (nested.has(camel)) {
                return nested.optLong(camel, -1);
            }
            if (nested.has(snake)) {
                return nested.optLong(snake, -1);
            }
        }
        // -1 marks a value that was found nowhere, so callers cannot tell an absent count from a
        // sent -1.
        return -1;
    }

    public static long requirePositiveLong(JSONObject payload, String field) throws JSONException {
        // An absent or non-numeric field reads as 0 and fails the same positive check as an
        // explicit 0 or a negative number.
        long value = payload.optLong(field, 0);
        if (value <= 0) {
            throw new JSONException(field + " must be positive.");
        }
        return value;
    }

    /**
     * Trims before checking, so a whitespace-only value fails like a missing one; the trimmed text
     * is what callers receive.
     */
    public static String requireNonEmptyString(JSONObject payload, String field, String message) throws JSONException {
        String trim = payload.optString(field, "").trim();
        if (trim.isEmpty()) {
            throw new JSONException(message);
        }
        return trim;
    }

    /**
     * Version 2 is matched exactly; an absent version counts as 1 in parse and throws here.
     */
    public static void requireSchemaVersion2(String type, int schemaVersion) throws JSONException {
        if (schemaVersion != 2) {
            throw new JSONException(type + " requires schemaVersion 2.");
        }
    }
}
