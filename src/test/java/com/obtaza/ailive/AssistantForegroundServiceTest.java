package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The live assistant against the stand-in, from START to the settlement of STOP. */
public class AssistantForegroundServiceTest extends LiveServiceTest {
    @Test
    public void commentIsSpokenPausedAndSettled() throws Exception {
        String id = liveSession(3600);
        ServiceController<AssistantForegroundService> controller = startLive(id);
        AssistantForegroundService service = controller.get();

        JSONObject posted = call("POST", "test-only/comment", null, "{\"sessionId\":\"" + id + "\",\"userName\":\"小王\",\"content\":\"多少钱\"}");
        assertTrue(posted.getBoolean("accepted"));
        String audioEventId = posted.getString("audioEventId");
        await(() -> ((Map<?, ?>) service.receiptQueue.recentStatuses).containsKey(audioEventId));
        // Played to the end; the stand-in acknowledged every receipt.
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return service.currentTrack == null && ((List<?>) service.receiptQueue.items).isEmpty();
        });
        assertEquals(app.live.JobState.COMPLETED, ((Map<?, ?>) service.receiptQueue.recentStatuses).get(audioEventId));

        command(controller, AssistantForegroundService.ACTION_PAUSE_PLAYBACK);
        await(() -> outputPaused(id));
        command(controller, AssistantForegroundService.ACTION_RESUME_PLAYBACK);
        await(() -> !outputPaused(id));

        controller.withIntent(new Intent(service, AssistantForegroundService.class).setAction(AssistantForegroundService.ACTION_STOP)
                .putExtra("finish_choice", "immediate")).startCommand(0, 3);
        await(() -> !service.running);
        JSONObject session = call("GET", "api/sessions/" + id, token, null);
        assertEquals("stopped", session.getString("status"));
        SharedPreferences runtime = new app.live.RuntimeStore(service).prefs;
        assertEquals("immediate", runtime.getString("settlement_end_mode", ""));
        assertFalse(runtime.getString("settlement_dialog_token", "").isEmpty());
    }

    @Test
    public void stopThatContinuesLeavesTheRemoteSessionRunning() throws Exception {
        String id = liveSession(3600);
        ServiceController<AssistantForegroundService> controller = startLive(id);
        AssistantForegroundService service = controller.get();
        controller.withIntent(new Intent(service, AssistantForegroundService.class).setAction(AssistantForegroundService.ACTION_STOP)
                .putExtra("finish_choice", "continue")).startCommand(0, 2);
        await(() -> !service.running);
        assertEquals("running", call("GET", "api/sessions/" + id, token, null).getString("status"));
    }

    @Test
    public void sessionTheBackendEndsIsFinishedAndSettledAsARemoteStop() throws Exception {
        String id = liveSession(3600);
        AssistantForegroundService service = startLive(id).get();
        app.live.RuntimeStore store = new app.live.RuntimeStore(service);
        // The subscribed frame's balance snapshot starts the home tab's live timer and interaction count.
        await(() -> store.readLiveSession().version);
        assertEquals(0L, store.readLiveSession().active);
        // Stopped from elsewhere: the stand-in sends finishing on the socket.
        call("POST", "api/sessions/" + id + "/stop", token, "{\"mode\":\"immediate\"}");
        await(() -> !service.running);
        assertTrue(store.prefs.getBoolean("settlement_remote_stop", false));
        assertEquals("immediate", store.prefs.getString("settlement_end_mode", ""));
        assertEquals("stopped", store.prefs.getString("runtime_state", ""));
    }

    @Test
    public void audioAnnouncedOnAnotherOriginIsNeverFetched() throws Exception {
        String id = liveSession(3600);
        AssistantForegroundService service = startLive(id).get();
        call("POST", "test-only/comment", null, "{\"sessionId\":\"" + id + "\",\"userName\":\"小王\",\"content\":\"多少钱\"}");
        await(() -> service.currentTrack != null);
        app.live.AssistantAudioPayload audio = service.currentTrack.event;
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return service.currentTrack == null;
        });
        // The same private audio and authorization, announced on another origin of this machine (localhost, not 127.0.0.1).
        JSONObject elsewhere = new JSONObject().put("type", "assistant_audio").put("deliverySeq", audio.deliverySeq + 1)
                .put("taskId", "task-x").put("utteranceId", "utt-x").put("audioEventId", "ae-elsewhere").put("sourceKind", "comment")
                .put("expiresAt", audio.expiresAt).put("audioUrl", audio.audioUrl.replace("127.0.0.1", "localhost"))
                .put("checksumSha256", audio.checksumSha256).put("durationMs", audio.durationMs).put("replyText", audio.replyText)
                .put("contentType", "audio/wav").put("priority", 10).put("audioAuthorization", new JSONObject()
                        .put("token", audio.audioAuth.primary).put("deviceSessionId", audio.audioAuth.secondary)
                        .put("expiresAt", audio.audioAuth.tertiary));
        call("POST", "test-only/frame", null, new JSONObject().put("sessionId", id).put("frame", elsewhere).toString());
        // Its download is refused before any request: the item fails with an alert and never starts.
        await(() -> "error".equals(service.currentStatus.name));
        assertEquals(app.live.JobState.QUEUED, ((Map<?, ?>) service.receiptQueue.recentStatuses).get("ae-elsewhere"));
    }

    @Test
    public void audioAKilledProcessLeftInTheCacheIsRemovedAtStart() throws Exception {
        java.io.File cache = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        java.io.File stale = java.io.File.createTempFile("assistant-audio-", ".cache", cache), other = new java.io.File(cache, "contact-qr");
        assertTrue(other.createNewFile());
        ServiceController<AssistantForegroundService> controller = org.robolectric.Robolectric.buildService(AssistantForegroundService.class).create();
        assertFalse(stale.exists());
        assertTrue(other.exists());
        controller.destroy();
    }

    boolean outputPaused(String id) {
        try {
            return call("GET", "api/sessions/" + id, token, null).getBoolean("outputPaused");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
