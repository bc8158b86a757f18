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

/** S1: the live assistant against the stand-in, from START to the settlement of STOP. */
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

    boolean outputPaused(String id) {
        try {
            return call("GET", "api/sessions/" + id, token, null).getBoolean("outputPaused");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
