/*
 * Carries one unit of background work as a Runnable whose meaning depends on mode, reusing seven
 * untyped final fields for either an activity script request or an engine's started-frame notice.
 * In mode 0 it reads the session token and calls the activity's repository on whichever thread
 * runs the task, then posts either the result or the mapped failure to the UI thread. In the
 * engine modes it turns the stored timestamp into an ISO-8601 instant, builds a started frame from
 * the track fields and forwards it to the engine's listener, skipping delivery when none is set.
 */
package app.live;

import auth.ErrorCodes;

import android.util.Log;

import com.obtaza.ailive.AiScriptActivity;

import java.time.Instant;

import org.json.JSONException;

/**
 * Mode 0 creates a script and posts the outcome to the UI thread. Mode 1 sends a started frame
 * from a GaplessPlaybackEngine, and any other mode from a LegacyGaplessEngine. target, argument
 * and extra are cast per mode, so the constructor used must match the mode.
 */
public final class AiScriptTask implements Runnable {
    /**
     * Holds the activity or engine that the selected branch casts back to its concrete type.
     */
    public final Object target;
    public final Object argument;
    public final String scriptId;
    public final long timestampMillis;
    public final int index;
    public final Object extra;
    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
		                final AiScriptActivity activity = (AiScriptActivity) this.target;
		                final java.lang.String key = this.scriptId;
		                final java.lang.String slotId = (java.lang.String) this.argument;
		                final long issuedAt = this.timestampMillis;
		                final java.lang.String requestId = (java.lang.String) this.extra;
		                final int requestId1 = this.index;

                // The token is read once, so the create call and the auth-failure handler both get
                // the same identity value.
                String identity = activity.sessionStore.getToken();
                try {
                    // create runs on the calling thread; only its outcome is handed to the UI
                    // thread below.
                    MessageText result = activity.repository.create(activity.backendUrl, key, identity, slotId, issuedAt, requestId);
                    PlaybackTask3 synchronizedState = new PlaybackTask3(activity, result, slotId, 0);
                    activity.runOnUiThread(synchronizedState);
                } catch (ApiException2 error) {
                    // The failure is mapped to an int status, with null and a new
                    // AiScriptActivityTask using selector 2 as the last two arguments; that
                    // status, the error, the slot id and the counter kept in index then go to
                    // ActionResultTask.
                    int status = ErrorCodes.handleAuthFailure(
                            activity,
                            activity.sessionStore,
                            activity.backendUrl,
                            error,
                            identity,
                            null,
                            new AiScriptActivityTask(activity, 2));
                    ActionResultTask synchronizedState = new ActionResultTask(activity, status, error, slotId, requestId1);
                    activity.runOnUiThread(synchronizedState);
                }

                break;
            case 1:
                GaplessPlaybackEngine engine = (GaplessPlaybackEngine) this.target;
                try {
			                    final GaplessTrack track = (GaplessTrack) this.argument;
			                    final LedgerRecordData ledgerState = (LedgerRecordData) this.extra;
			                    // The stored millisecond value becomes ISO-8601 UTC text through
			                    // Instant.toString before it goes into the frame, and the engine's
			                    // onAuthorize value fills the second argument.
			                    final java.lang.String frame = PlaybackProtocol.buildStartedMessage(track.title, engine.onAuthorize, track.subtitle, track.startMs, track.endMs, track.token, track.endOffset, this.scriptId, Instant.ofEpochMilli(this.timestampMillis).toString(), this.index, ledgerState);
			                    // The listener is read into a local once, so the null check and
			                    // the call use the same reference; with no listener the built
			                    // frame is simply dropped.
			                    final PlatformEventRelay uplinkListener = engine.listener;
			                    if (uplinkListener == null) return;
                    uplinkListener.onUplinkFrame(frame);
                } catch (JSONException error) {
                    Log.w("GaplessPlaybackEngine", "Failed creating started frame", error);
                }

                break;
            default:
		                // Same flow as mode 1, but the source value and relay listener come from
		                // LegacyGaplessEngine, and failures are logged under its own tag.
		                final LegacyGaplessEngine engine2 = (LegacyGaplessEngine) this.target;
                try {
			                    final GaplessTrack track = (GaplessTrack) this.argument;
			                    final LedgerRecordData ledgerState = (LedgerRecordData) this.extra;
			                    final java.lang.String frame = PlaybackProtocol.buildStartedMessage(track.title, engine2.source, track.subtitle, track.startMs, track.endMs, track.token, track.endOffset, this.scriptId, Instant.ofEpochMilli(this.timestampMillis).toString(), this.index, ledgerState);
			                    final PlatformEventRelay uplinkListener = engine2.relay;
			                    if (uplinkListener == null) return;
                    uplinkListener.onUplinkFrame(frame);
                } catch (JSONException error) {
                    Log.w("LegacyGaplessPlaybackEngine", "Failed creating started frame", error);
                }

                break;
        }
    }

    /**
     * Mode 0 layout: the slot id goes in argument, requestId in extra and requestCounter in index,
     * matching the casts in case 0.
     */
    public AiScriptTask(AiScriptActivity activity, java.lang.String key, java.lang.String slotId, long issuedAt, java.lang.String requestId, int requestCounter) {
        this.mode = 0;
        this.target = activity;
        this.scriptId = key;
        this.argument = slotId;
        this.timestampMillis = issuedAt;
        this.extra = requestId;
        this.index = requestCounter;
    }

    /**
     * Pass mode 1 for GaplessPlaybackEngine or another non-zero value for LegacyGaplessEngine;
     * mode 0 would cast the engine to AiScriptActivity. positionMillis is stored as
     * timestampMillis and later sent as an instant.
     */
    public AiScriptTask(AudioEngine engine, GaplessTrack item, java.lang.String sessionId, long positionMillis, int sequence, LedgerRecordData state, int mode) {
        this.mode = mode;
        this.target = engine;
        this.argument = item;
        this.scriptId = sessionId;
        this.timestampMillis = positionMillis;
        this.index = sequence;
        this.extra = state;
    }

}
