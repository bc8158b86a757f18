/*
 * Stores the live runtime state, the session balance snapshot, settlement figures and today's live
 * time in the private assistant_shell_preferences file. Alongside sits a static in-memory copy
 * (current) that readRuntimeState returns instead of rebuilding from preferences. The constructor
 * clears the URL and runtime text keys. When the stored copy version is old or the state contains
 * Latin text, it regenerates title, detail and status strings from resources and saves the result.
 * saveRuntime is the single writer of runtime state: it swaps current, bumps version, clears
 * pending, and persists the state name, running and paused flags plus derived markers. saveRuntime
 * itself sends no broadcast; broadcastRuntimeUpdated is a separate call.
 */
package app.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtaza.ailive.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class RuntimeStore {
    /**
     * Incremented by every saveRuntime, so a reader can compare values to detect that the runtime
     * state changed.
     */
    public static final AtomicLong version = new AtomicLong();
    /**
     * Trimmed token of the last accepted settlement; kept only in memory, so the duplicate check
     * in saveSettlementToken resets when the process restarts.
     */
    public static volatile String lastDialogToken = "";
    /**
     * Cleared by every saveRuntime.
     */
    public static volatile PendingStartRequest pending;
    /**
     * When non-null, this is what readRuntimeState returns; saveRuntime sets it before writing
     * preferences, so the new state is visible at once.
     */
    public static volatile ChannelConfig current;
    public final SharedPreferences prefs;

    /**
     * Stored as runtime_copy_version; a stored value at or above it lets the constructor skip
     * regenerating text unless Latin text remains.
     */
    private static final int RUNTIME_COPY_VERSION = 2;

    public final Context context;

    public RuntimeStore(Context context) {
        // The application context is kept, so the store does not hold on to an activity or service
        // passed in.
        this.context = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("assistant_shell_preferences", Context.MODE_PRIVATE);
        // Runs on every construction; apply() updates the in-memory preferences at once, so
        // readRuntimeState below already sees these keys as unset.
        prefs.edit()
                .remove("backend_url")
                .remove("live_url")
                .remove("runtime_title")
                .remove("runtime_detail")
                .remove("runtime_session_id")
                .remove("runtime_latest_comment")
                .remove("runtime_latest_reply")
                .remove("runtime_playback_status")
                .remove("runtime_audio_diagnostic")
                .apply();
        // May be the static current rather than the stored values.
        ChannelConfig state = readRuntimeState();
        if (prefs.getInt("runtime_copy_version", 0) >= RUNTIME_COPY_VERSION
                && !TextUtils2.hasLatinText(state)) {
            return;
        }
        ChannelConfig localized;
        // Without Latin text the state is used unchanged, and at the identity check below only the
        // copy version is recorded.
        if (!TextUtils2.hasLatinText(state)) {
            localized = state;
        } else {
            // name holds the state key such as "running", so title and detail are regenerated
            // from it.
            String title = runtimeTitle(this.context, state.name);
            String detail = runtimeDetail(this.context, state.name);
            String note = state.note;
            // With a non-blank note, the title comes from state.url unless
            // TextUtils2.containsLetter accepts it or it is null or empty; in that case the
            // saved-result resource title is used. The detail becomes the note after its first
            // line.
            if (note != null && !note.trim().isEmpty()) {
                String savedTitle = state.url;
                title = TextUtils2.containsLetter(savedTitle) || savedTitle == null || savedTitle.isEmpty()
                        ? this.context.getString(R.string.fight_state_saved_result_title)
                        : savedTitle;
                detail = ActivityHelper.afterFirstLine(note);
            }
            // Picks one of three resource strings by the running flag (secure) and then the paused
            // flag (enabled); the paused one is formatted with 0.
            String playbackStatus = !state.secure
                    ? this.context.getString(2131887937)
                    : state.enabled
                    ? this.context.getString(2131887926, 0)
                    : this.context.getString(2131887938);
            // Every other field is copied; title, detail, playback status and the diagnostic
            // string come from resources, and a null note becomes empty.
            localized = new ChannelConfig(
                    state.name,
                    title,
                    detail,
                    state.secure,
                    state.host,
                    state.path,
                    state.query,
                    playbackStatus,
                    this.context.getString(2131887868),
                    state.enabled,
                    state.label,
                    state.startMillis,
                    state.endMillis,
                    state.description,
                    state.visible,
                    state.timeoutMillis,
                    state.owner,
                    state.active,
                    state.durationMillis,
                    state.debug,
                    runtimeNote(note));
        }
        // Identity holds only on the no-Latin path, so nothing but the version is written there.
        if (localized == state) {
            prefs.edit().putInt("runtime_copy_version", RUNTIME_COPY_VERSION).apply();
            return;
        }
        // saveRuntime also stores the copy version, sets current to the localized state and resets
        // runtime_interrupted to false.
        saveRuntime(localized, false);
    }

    /**
     * setPackage restricts delivery to this app's own receivers.
     */
    public static void broadcastRuntimeUpdated(Context context) {
        context.getApplicationContext().sendBroadcast(new Intent("com.obtaza.ailive.RUNTIME_UPDATED").setPackage(context.getPackageName()));
    }

    public final void addLiveMillis(long millis) {
        long nowMs = System.currentTimeMillis();
        Calendar nowCal = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
        nowCal.setTimeInMillis(nowMs);
        // The day key is year*10000 + month*100 + day in the default time zone.
        int day = nowCal.get(Calendar.YEAR) * 10000
                + (nowCal.get(Calendar.MONTH) + 1) * 100
                + nowCal.get(Calendar.DAY_OF_MONTH);
        int savedDay = prefs.getInt("today_live_day", 0);
        // A different stored day restarts the total at 0, and a negative stored total reads as 0.
        long total = savedDay == day ? Math.max(0L, prefs.getLong("today_live_millis", 0L)) : 0L;
        if (millis > 0L) {
            // Each call adds at most 10 minutes, e.g. 900_000 ms adds 600_000. Zero or negative
            // input adds nothing but still stores today's day, which resets the total on a new
            // day.
            total += Math.min(millis, 10 * 60 * 1000L);
        }
        prefs.edit()
                .putLong("today_live_millis", total)
                .putInt("today_live_day", day)
                .apply();
    }

    /**
     * Returns both URLs, with empty strings when unset.
     */
    public final MessageText readBackendConfig() {
        return new MessageText(prefs.getString("backend_url", ""), prefs.getString("live_url", ""));
    }

    /**
     * -1 marks an unknown interaction count or auto-stop time; contains() reports whether an open
     * start was saved, since 0 alone could be a real elapsed value.
     */
    public final SegmentInfo readLiveSession() {
        return new SegmentInfo(
                prefs.getLong("runtime_live_interaction_count", -1L),
                prefs.getLong("runtime_live_exhausted_at_ms", 0L),
                prefs.getLong("runtime_live_auto_stop_seconds", -1L),
                prefs.contains("runtime_live_open_start_elapsed_ms"),
                prefs.getLong("runtime_live_open_start_elapsed_ms", 0L));
    }

    /**
     * Keeps the balance snapshot of a subscribed, heartbeat_ack or balance_exhausted frame for
     * readLiveSession; the open seconds become an elapsed-realtime start. A value the frame leaves
     * out (-1, "") keeps the stored one; null clears them all.
     */
    public final void saveLiveSession(UsageLimits snapshot) {
        SharedPreferences.Editor editor = prefs.edit();
        if (snapshot == null) {
            editor.remove("runtime_live_interaction_count").remove("runtime_live_exhausted_at_ms")
                    .remove("runtime_live_auto_stop_seconds").remove("runtime_live_open_start_elapsed_ms").apply();
            return;
        }
        if (snapshot.maxBytes >= 0L) editor.putLong("runtime_live_interaction_count", snapshot.maxBytes);
        if (snapshot.maxTokens >= 0L) editor.putLong("runtime_live_auto_stop_seconds", snapshot.maxTokens);
        if (snapshot.maxDurationMs >= 0L) {
            // Turns seconds open into an elapsed-realtime start; e.g. now 500_000 ms and 120 s
            // give 380_000, which readLiveSession later returns.
            editor.putLong("runtime_live_open_start_elapsed_ms", android.os.SystemClock.elapsedRealtime() - snapshot.maxDurationMs * 1000L);
        }
        // Only a positive parsed timestamp overwrites the stored exhaustion time.
        long exhaustedAt = AudioQueue.parseTimestamp(snapshot.tag);
        if (exhaustedAt > 0L) editor.putLong("runtime_live_exhausted_at_ms", exhaustedAt);
        editor.apply();
    }

    /**
     * Builds a state from preferences but returns current instead whenever it is set, so the
     * stored values matter only until the first saveRuntime in this process.
     */
    public final ChannelConfig readRuntimeState() {
        String state = prefs.getString("runtime_state", "idle");
        String title;
        String detail;
        // Unknown state names share the idle title and detail; runtimeTitle and runtimeDetail
        // repeat this mapping and must stay in step with it.
        switch (state) {
            case "ready":
                title = context.getString(R.string.fight_state_live_verified_title);
                break;
            case "starting":
                title = context.getString(R.string.fight_state_session_open_title);
                break;
            case "connecting":
                title = context.getString(R.string.fight_state_connecting_title);
                break;
            case "running":
                title = context.getString(R.string.fight_state_running_live_title);
                break;
            case "running_degraded":
                title = context.getString(R.string.fight_state_running_degraded_title);
                break;
            case "disconnected":
                title = context.getString(R.string.fight_state_disconnected_title);
                break;
            case "blocked":
                title = context.getString(R.string.fight_state_start_blocked_title);
                break;
            case "error":
                title = context.getString(R.string.fight_state_error_title);
                break;
            case "stopped":
                title = context.getString(R.string.fight_state_stopped_title);
                break;
            case "idle":
            default:
                title = context.getString(R.string.fight_state_idle_title);
                break;
        }
        switch (state) {
            case "ready":
                detail = context.getString(R.string.fight_state_live_verified_detail);
                break;
            case "starting":
                detail = context.getString(R.string.fight_state_session_open_detail);
                break;
            case "connecting":
                detail = context.getString(R.string.fight_state_connecting_detail);
                break;
            case "running":
                detail = context.getString(R.string.fight_state_running_live_detail);
                break;
            case "running_degraded":
                detail = context.getString(R.string.fight_state_running_degraded_detail);
                break;
            case "disconnected":
                detail = context.getString(R.string.fight_state_disconnected_detail);
                break;
            case "blocked":
                detail = context.getString(R.string.fight_state_start_blocked_detail);
                break;
            case "error":
                detail = context.getString(R.string.fight_state_error_detail);
                break;
            case "stopped":
                detail = context.getString(R.string.fight_state_stopped_detail);
                break;
            case "idle":
            default:
                detail = context.getString(R.string.fight_state_idle_detail);
                break;
        }
        String note;
        // Only a stopped state reads the settlement summary; a null stored value reads as empty.
        if ("stopped".equals(state)) {
            String summary = prefs.getString("runtime_settlement_summary", "");
            note = (summary == null ? "" : summary).trim();
        } else {
            note = "";
        }
        // A non-empty summary replaces the title with the saved-result title and the detail with
        // the summary after its first line.
        if (!note.isEmpty()) {
            title = context.getString(R.string.fight_state_saved_result_title);
            detail = ActivityHelper.afterFirstLine(note);
        }
        // Checked after the summary, so an interrupted stop shows the interrupted texts even when
        // a summary exists.
        if ("stopped".equals(prefs.getString("runtime_state", "idle"))
                && prefs.getBoolean("runtime_interrupted", false)) {
            title = context.getString(R.string.fight_state_interrupted_title);
            detail = context.getString(R.string.fight_state_interrupted_detail);
        }
        // The overlay-rejected message is appended once, because the contains check stops it
        // repeating; an empty detail becomes just the message.
        if (prefs.getBoolean("runtime_overlay_rejected", false)) {
            String code = context.getString(R.string.fight_error_overlay_rejected);
            detail = detail == null || detail.isEmpty()
                    ? code
                    : detail.contains(code) ? detail : detail + " " + code;
        }
        // Fields not kept in preferences take empty, zero or false defaults.
        ChannelConfig fallback = new ChannelConfig(
                state,
                title,
                detail,
                prefs.getBoolean("runtime_running", false),
                prefs.getString("runtime_session_id", ""),
                prefs.getString("runtime_latest_comment", ""),
                prefs.getString("runtime_latest_reply", ""),
                prefs.getString("runtime_playback_status", ""),
                prefs.getString("runtime_audio_diagnostic", ""),
                prefs.getBoolean("runtime_playback_paused", false),
                "",
                0L,
                0L,
                "",
                false,
                0L,
                "",
                false,
                0L,
                false,
                note);
        ChannelConfig saved = current;
        return saved == null ? fallback : saved;
    }

    /**
     * Constructor-side copy of the title mapping, used to regenerate text from a state name.
     */
    private static String runtimeTitle(Context context, String state) {
        switch (state) {
            case "ready":
                return context.getString(R.string.fight_state_live_verified_title);
            case "starting":
                return context.getString(R.string.fight_state_session_open_title);
            case "connecting":
                return context.getString(R.string.fight_state_connecting_title);
            case "running":
                return context.getString(R.string.fight_state_running_live_title);
            case "running_degraded":
                return context.getString(R.string.fight_state_running_degraded_title);
            case "disconnected":
                return context.getString(R.string.fight_state_disconnected_title);
            case "blocked":
                return context.getString(R.string.fight_state_start_blocked_title);
            case "error":
                return context.getString(R.string.fight_state_error_title);
            case "stopped":
                return context.getString(R.string.fight_state_stopped_title);
            case "idle":
            default:
                return context.getString(R.string.fight_state_idle_title);
        }
    }

    /**
     * Constructor-side copy of the detail mapping.
     */
    private static String runtimeDetail(Context context, String state) {
        switch (state) {
            case "ready":
                return context.getString(R.string.fight_state_live_verified_detail);
            case "starting":
                return context.getString(R.string.fight_state_session_open_detail);
            case "connecting":
                return context.getString(R.string.fight_state_connecting_detail);
            case "running":
                return context.getString(R.string.fight_state_running_live_detail);
            case "running_degraded":
                return context.getString(R.string.fight_state_running_degraded_detail);
            case "disconnected":
                return context.getString(R.string.fight_state_disconnected_detail);
            case "blocked":
                return context.getString(R.string.fight_state_start_blocked_detail);
            case "error":
                return context.getString(R.string.fight_state_error_detail);
            case "stopped":
                return context.getString(R.string.fight_state_stopped_detail);
            case "idle":
            default:
                return context.getString(R.string.fight_state_idle_detail);
        }
    }

    /**
     * Turns a null note into an empty string for the rebuilt state.
     */
    private static String runtimeNote(String value) {
        return value == null ? "" : value;
    }

    /**
     * Missing counts read as -1 and timestamps as 0, matching what saveSettlement writes for
     * negative inputs.
     */
    public final UsageQuota readSettlement() {
        return new UsageQuota(
                prefs.getLong("settlement_open_seconds", -1L),
                prefs.getLong("settlement_billed_seconds", -1L),
                prefs.getString("settlement_end_mode", ""),
                prefs.getLong("settlement_started_at_ms", 0L),
                prefs.getLong("settlement_ended_at_ms", 0L),
                prefs.getLong("settlement_interaction_count", -1L));
    }

    public final void saveSettlementDialogShown(String token) {
        // token must be non-null; an empty token is ignored, so it never replaces a stored one.
        if (token.isEmpty()) {
            return;
        }
        prefs.edit().putString("settlement_dialog_shown_token", token).apply();
    }

    public final void saveLiveStartWall(long wallMs) {
        // A zero or negative wall time removes the key instead of storing it.
        if (wallMs <= 0L) {
            prefs.edit().remove("runtime_live_start_wall_ms").apply();
            return;
        }
        prefs.edit().putLong("runtime_live_start_wall_ms", wallMs).apply();
    }

    public final void saveSettlement(
            long openSeconds,
            long billedSeconds,
            String endMode,
            long startedAtMs,
            long endedAtMs,
            long interactionCount) {
        // Clears settlement_played_seconds and floors billed seconds and timestamps at 0. Negative
        // open seconds and interaction counts become -1, so readSettlement reads them the same as
        // missing values.
        prefs.edit()
                .remove("settlement_played_seconds")
                .putLong("settlement_open_seconds", openSeconds < 0L ? -1L : openSeconds)
                .putLong("settlement_billed_seconds", Math.max(0L, billedSeconds))
                .putString("settlement_end_mode", endMode == null ? "" : endMode.trim())
                .putLong("settlement_started_at_ms", Math.max(0L, startedAtMs))
                .putLong("settlement_ended_at_ms", Math.max(0L, endedAtMs))
                .putLong("settlement_interaction_count", interactionCount < 0L ? -1L : interactionCount)
                .apply();
    }

    public final void saveSettlementToken(String token, long unplayedSeconds, boolean remoteStop, String remoteReason) {
        String normalized = token == null ? "" : token.trim();
        // A repeat of the last non-empty trimmed token in this process is dropped; an empty token
        // never matches, so it always writes.
        if (!normalized.isEmpty() && normalized.equals(lastDialogToken)) {
            return;
        }
        lastDialogToken = normalized;
        // Each accepted call stores a fresh random UUID rather than the given token, so a token
        // saved earlier by saveSettlementDialogShown no longer matches settlement_dialog_token.
        prefs.edit()
                .putString("settlement_dialog_token", UUID.randomUUID().toString())
                .putLong("settlement_unplayed_seconds", Math.max(0L, unplayedSeconds))
                .putBoolean("settlement_remote_stop", remoteStop)
                .putString("settlement_remote_reason", remoteReason == null ? "" : remoteReason.trim())
                .apply();
    }

    public final void interruptRuntime(ChannelConfig stopped) {
        // Only a non-null snapshot named "stopped" with secure (running) false is accepted;
        // anything else throws IllegalArgumentException.
        if (stopped == null || stopped.secure || !"stopped".equals(stopped.name)) {
            throw new IllegalArgumentException("Interruption requires a stopped runtime snapshot.");
        }
        // Saving with interrupted true makes readRuntimeState show the interrupted texts for a
        // stopped state read from preferences.
        saveRuntime(stopped, true);
    }

    public final void saveRuntime(ChannelConfig state, boolean interrupted) {
        ChannelConfig previous = current;
        current = state;
        version.incrementAndGet();
        pending = null;
        // Only name, secure and enabled pass from state into runtimeState, and the other arguments
        // are empty strings; a null state persists as idle.
        ChannelConfig runtimeState = state == null
                ? new ChannelConfig("idle", "", "", false, "", "", "", "", "", false)
                : new ChannelConfig(state.name == null ? "" : state.name, "", "", state.secure, "", "", "", "", "", state.enabled);
        // next is true while RateLimiter.sessionPhase reports anything but 1. becameScoped marks
        // the step out of phase 1 or from no previous state. started means a session was already
        // open, per the persisted flag or the previous state.
        boolean next = RateLimiter.sessionPhase(state) != 1;
        boolean becameScoped = next
                && (previous == null || RateLimiter.sessionPhase(previous) == 1);
        boolean started = prefs.getBoolean("runtime_session_unfinished", false)
                || (previous != null && RateLimiter.sessionPhase(previous) != 1);
        SharedPreferences.Editor editor = prefs.edit();
        // When phase 1 is reached after an open session, the session owner scope is copied to
        // settlement_owner_scope before the session scope keys are removed just below.
        if (!next && started) {
            editor.putString("settlement_owner_scope",
                    prefs.getString("runtime_session_owner_scope", ""));
        }
        if (!next) {
            editor.remove("runtime_session_owner_scope")
                    .remove("runtime_session_pending_owner_scope");
        } else if (becameScoped) {
            // On entering a session, a non-empty pending scope becomes the owner scope; an empty
            // one leaves any existing owner scope.
            String pendingScope = prefs.getString("runtime_session_pending_owner_scope", "");
            if (!pendingScope.isEmpty()) {
                editor.putString("runtime_session_owner_scope", pendingScope);
            }
        }
        // The text keys are filled from runtimeState, built from empty strings above. The overlay
        // flag is derived from state.token containing the resource message, and a summary is
        // stored only for a stopped state.
        editor.putBoolean("runtime_session_unfinished", next)
                .putBoolean("runtime_interrupted", interrupted)
                .putString("runtime_state", runtimeState.name)
                .putString("runtime_title", runtimeState.url)
                .putString("runtime_detail", runtimeState.token)
                .putBoolean("runtime_running", runtimeState.secure)
                .putString("runtime_session_id", runtimeState.host)
                .putString("runtime_latest_comment", runtimeState.path)
                .putString("runtime_latest_reply", runtimeState.query)
                .putString("runtime_playback_status", runtimeState.fragment)
                .putString("runtime_audio_diagnostic", runtimeState.scheme)
                .putBoolean("runtime_playback_paused", runtimeState.enabled)
                .putBoolean("runtime_overlay_rejected", state != null
                        && state.token != null
                        && state.token.contains(context.getString(R.string.fight_error_overlay_rejected)))
                .putString("runtime_settlement_summary", state != null && "stopped".equals(state.name)
                        ? state.note == null ? "" : state.note.trim()
                        : "")
                .putInt("runtime_copy_version", RUNTIME_COPY_VERSION)
                .apply();
    }

}
