/*
 * Bridges the foreground assistant service with two sources: the comment collector and the gapless
 * player. Collector callbacks turn captured live messages and page changes into platform batch and
 * status frames sent over the service's uplink WebSocket. Player callbacks log playback events and
 * can post session work to the main handler. Every send first checks uplinkChannel and uplinkOpen
 * on the shared service. Uplink frames that cannot be sent now are kept in the service's bounded
 * deferred queue only when they are reconcile frames.
 */
package app.live;

import okhttp3.WebSocket;
import android.os.SystemClock;
import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformEventRelay implements PackResultListener, MessageCallback {
    /**
     * Selects which service call handle onRejected and onAccepted manage: 5 means primaryHandle,
     * and anything else means secondaryHandle.
     */
    public final int kind;
    public final AssistantForegroundService service;
    /** The page that the comment collector shows now (WebHost page codes); 0 before the first report. */
    public int pageCode;

    public PlatformEventRelay(AssistantForegroundService service, int i) {
        this.kind = i;
        this.service = service;
    }

    /**
     * A live-message response captured by the comment collector goes up as one platform batch: its
     * comments and messages, cleaned and bounded. A response that holds neither sends nothing.
     */
    @Override
    public void onText(String text) {
        ArrayList batches = new ArrayList();
        try {
            JSONObject response = new JSONObject(text);
            JSONObject data = response.optJSONObject("data");
            // Responses without a "data" object are read from the top level instead.
            if (data == null) {
                data = response;
            }
            JSONArray comments = InsetsUtils.sanitizeComments(data.optJSONArray("msg_list"));
            JSONArray messages = InsetsUtils.sanitizeMessages(data.optJSONArray("app_msg_list"));
            // Only non-empty content becomes a batch. An empty list then makes sendPlatformBatch
            // return without sending.
            if (comments.length() > 0 || messages.length() > 0) {
                JSONObject batch = new JSONObject().put("comments", comments).put("messages", messages);
                InsetsUtils.copyLong(batch, "liveId", data, "live_id");
                InsetsUtils.copyInt(batch, "liveStatus", data, "live_status");
                batches.add(batch);
            }
        } catch (JSONException e) {
            Log.w("AiLiveAssistant", "Skipped a platform message that is not JSON.");
            return;
        }
        // The current wall-clock time serves as the batch id.
        sendPlatformBatch(System.currentTimeMillis(), batches);
    }

    /**
     * Page code 2 is the live page: from then on the platform counts as ready. Each change of page
     * goes up as a platform status.
     */
    @Override
    public void onCode(int statusCode) {
        // Readiness is recomputed on every report, so leaving page 2 clears it again.
        service.platformReady = statusCode == 2;
        if (statusCode != pageCode) {
            pageCode = statusCode;
            // 1 maps to "login_required" and 2 to "capturing". Any other code, including 0, maps
            // to "waiting_live_page". Repeated codes send nothing.
            sendPlatformStatus(statusCode == 1 ? "login_required" : statusCode == 2 ? "capturing" : "waiting_live_page", "");
        }
    }

    @Override
    public void onBytes(byte[] bytes, String contentType) {
    }

    /** The collector's renderer is gone and the collector destroyed: capture has stopped. */
    @Override
    public void onComplete() {
        // Resetting pageCode means the next page report, whatever it is, counts as a change and is
        // sent.
        pageCode = 0;
        service.platformReady = false;
        sendPlatformStatus("error", "renderer_gone");
    }

    @Override
    public void onError(ChannelsAccount status) {
    }

    /**
     * Ready requires an open uplink and the live page, as reported through onCode.
     */
    public boolean isReady() {
        AssistantForegroundService assistantForegroundService = this.service;
        return assistantForegroundService.uplinkChannel != null && assistantForegroundService.uplinkOpen && assistantForegroundService.platformReady;
    }

    public void postEvent(String event, String playId, String state, String detail, String extra) {
        // The session generation is captured at posting time, so the deferred task can tell
        // whether the session has changed since.
        int i = this.service.sessionGeneration;
        this.service.mainHandler.post(new DeferredTask2(this, i, event, playId, state, detail, extra, 0));
    }

    public void sendPlatformBatch(long batchId, ArrayList userList) {
        WebSocket channel = this.service.uplinkChannel;
        if (channel == null || !this.service.uplinkOpen || userList.isEmpty()) {
            return;
        }
        try {
            AssistantForegroundService assistantForegroundService = this.service;
            String message = PlaybackProtocol.buildPlatformBatchMessage(assistantForegroundService.sessionId, assistantForegroundService.connectionId, assistantForegroundService.runId, assistantForegroundService.sessionEpoch, assistantForegroundService.subscriberEpoch, batchId, userList);
            channel.send(message);
        } catch (JSONException | IllegalArgumentException unused) {
            Log.w("AiLiveAssistant", "Could not build the platform batch frame.");
        }
    }

    public void sendPlatformStatus(String status, String detail) {
        // The notification refresh is posted before the uplink check, so it happens even when the
        // frame itself is not sent.
        this.service.mainHandler.post(new ForegroundServiceRefresh(this, 1));
        WebSocket channel = this.service.uplinkChannel;
        if (channel == null || !this.service.uplinkOpen) {
            return;
        }
        try {
            AssistantForegroundService assistantForegroundService = this.service;
            String message = PlaybackProtocol.buildPlatformStatusMessage(assistantForegroundService.sessionId, assistantForegroundService.connectionId, assistantForegroundService.runId, assistantForegroundService.sessionEpoch, assistantForegroundService.subscriberEpoch, System.currentTimeMillis(), status, detail);
            channel.send(message);
        } catch (JSONException | IllegalArgumentException unused) {
            Log.w("AiLiveAssistant", "Could not build the platform status frame.");
        }
    }

    @Override
    public void onRejected(okhttp3.Call movable) {
        switch (this.kind) {
            case 5:
                // Stores the call handle so it can be found later. A newer handle simply replaces
                // the older one.
                this.service.primaryHandle = movable;
                return;
            default:
                this.service.secondaryHandle = movable;
                return;
        }
    }

    @Override
    public void onAccepted(okhttp3.Call movable) {
        switch (this.kind) {
            case 5:
                // The handle is cleared only when it is the same call, so finishing an older call
                // never clears a newer one.
                if (this.service.primaryHandle == movable) {
                    this.service.primaryHandle = null;
                    return;
                }
                return;
            default:
                if (this.service.secondaryHandle == movable) {
                    this.service.secondaryHandle = null;
                    return;
                }
                return;
        }
    }

    public static void logGaplessError(String message) {
        Log.w("AiLiveAssistant", "Gapless error: " + message);
    }

    public void onPlaybackStarted(GaplessTrack track) {
        AssistantForegroundService assistantForegroundService = this.service;
        String playId = track.token;
        long[] timings = AssistantForegroundService.TIMINGS;
        assistantForegroundService.logPlaybackEvent("gapless_playback_started", playId, "started", "", false, false, false);
        long startedAtElapsedMs = SystemClock.elapsedRealtime();
        int generation = this.service.sessionGeneration;
        String sessionId = this.service.sessionId;
        // The start is forwarded to the main thread only for tracks tagged with the current
        // session id.
        if (sessionId.equals(track.title)) {
            this.service.mainHandler.post(new DeferredStart(this, generation, sessionId, startedAtElapsedMs));
        }
    }

    public void onHandoverTransition(GaplessTrack track, long gapMs) {
        AssistantForegroundService assistantForegroundService = this.service;
        String playId = track != null ? track.token : "";
        // A track with hasPending counts as a natively chained handover. A missing or unchained
        // track counts as an explicit start.
        String origin = track != null && track.hasPending ? "native_chain" : "explicit_start";
        String detail = "gap=" + gapMs + "ms";
        long[] timings = AssistantForegroundService.TIMINGS;
        assistantForegroundService.logPlaybackEvent("gapless_handover_transition", playId, origin, detail, false, false, false);
    }

    public void notifyPrepared(GaplessTrack track) {
        this.service.logPlaybackEvent("gapless_playback_prepared", track.token, "prepared", "", false, false, false);
    }

    public void onPlaybackCompleted(GaplessTrack track) {
        AssistantForegroundService assistantForegroundService = this.service;
        String playId = track.token;
        long[] timings = AssistantForegroundService.TIMINGS;
        assistantForegroundService.logPlaybackEvent("gapless_playback_completed", playId, "completed", "", false, false, false);
        AssistantForegroundService assistantForegroundService2 = this.service;
        // A completed playback from the current, non-empty session resets the auto-reopen counter
        // to 0.
        if (assistantForegroundService2.autoReopenCount != 0) {
            String sessionId = assistantForegroundService2.sessionId;
            if (!sessionId.isEmpty() && sessionId.equals(track.title)) {
                int previousCount = this.service.autoReopenCount;
                this.service.autoReopenCount = 0;
                Log.i("AiLiveAssistant", "Auto reopen counter cleared by completed playback. playId=" + track.token + " sessionId=" + sessionId + " previousCount=" + previousCount);
            }
        }
    }

    public void onPlaybackAborted(GaplessTrack track, String reason) {
        String playId = track.token;
        long[] timings = AssistantForegroundService.TIMINGS;
        this.service.logPlaybackEvent("gapless_playback_aborted", playId, "aborted", reason, false, false, false);
    }

    public void onUplinkFrame(String frame) {
        WebSocket channel = this.service.uplinkChannel;
        if (channel != null && this.service.uplinkOpen) {
            AssistantForegroundService assistantForegroundService = this.service;
            // Frames are sent straight away only when the uplink is open and the frame matches the
            // current session, run and connection.
            if (ActivityHelper.isEventForSession(frame, assistantForegroundService.sessionId, assistantForegroundService.runId, assistantForegroundService.connectionId, true)) {
                channel.send(frame);
                return;
            }
        }
        if (frame == null || frame.isEmpty()) {
            return;
        }
        // Only reconcile frames that list prepared play ids are kept for later delivery.
        try {
            JSONObject result = new JSONObject(frame);
            if (!"reconcile".equals(result.optString("type"))) {
                return;
            }
            JSONArray preparedIds = result.optJSONArray("preparedPlayIds");
            // Reconcile frames whose preparedPlayIds is missing or empty are dropped as well.
            if (preparedIds == null || preparedIds.length() <= 0) {
                return;
            }
            // The queue is shared with other threads, so access is synchronized. Once 32 frames
            // are waiting, further frames are logged and dropped.
            synchronized (this.service.deferredUplinkFrames) {
                if (this.service.deferredUplinkFrames.size() < 32) {
                    this.service.deferredUplinkFrames.addLast(frame);
                } else {
                    Log.w("AiLiveAssistant", "Deferred uplink buffer full; dropping a non-terminal frame.");
                }
            }
        } catch (JSONException e) {
        }
    }
}
