package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A service restarted without extras, as after the process died, reattaches to the saved live session. */
public class LiveSessionRecoveryTest extends LiveServiceTest {
    @Test
    public void restartedServiceReattaches() throws Exception {
        String id = liveSession(3600);
        // Started as the go-live screen starts it, with the run of the session it created.
        String run = call("GET", "api/sessions/" + id, token, null).getString("runId");
        startLive(id, "douyin", new Intent().putExtra("precreated_run_id", run)).destroy();
        // Ended without STOP: the screens show the live as interrupted until the service is back.
        assertTrue(new app.live.RuntimeStore(org.robolectric.RuntimeEnvironment.getApplication()).prefs.getBoolean("runtime_interrupted", false));
        AssistantForegroundService restarted;
        // The stand-in answers nothing meanwhile: the run comes from the recovery record, not from the session.
        synchronized (backend) {
            restarted = Robolectric.buildService(AssistantForegroundService.class).create().startCommand(0, 1).get();
            assertEquals(run, restarted.runId);
        }
        await(() -> restarted.linkConnected && "running".equals(restarted.currentStatus.name));
        assertEquals(id, restarted.sessionId);
        JSONObject posted = call("POST", "test-only/comment", null, "{\"sessionId\":\"" + id + "\",\"userName\":\"小张\",\"content\":\"还在吗\"}");
        assertTrue(posted.getBoolean("accepted"));
        await(() -> restarted.receiptQueue != null && !((java.util.Map<?, ?>) restarted.receiptQueue.recentStatuses).isEmpty());
    }
}
