package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** B5: a service restarted without extras, as after the process died, reattaches to the saved live session. */
public class LiveSessionRecoveryTest extends LiveServiceTest {
    @Test
    public void restartedServiceReattaches() throws Exception {
        String id = liveSession(3600);
        startLive(id).destroy();
        // Ended without STOP: the screens show the live as interrupted until the service is back.
        assertTrue(new app.live.RuntimeStore(org.robolectric.RuntimeEnvironment.getApplication()).prefs.getBoolean("runtime_interrupted", false));
        AssistantForegroundService restarted = Robolectric.buildService(AssistantForegroundService.class).create().startCommand(0, 1).get();
        await(() -> restarted.linkConnected && "running".equals(restarted.currentStatus.name));
        assertEquals(id, restarted.sessionId);
        JSONObject posted = call("POST", "test-only/comment", null, "{\"sessionId\":\"" + id + "\",\"userName\":\"小张\",\"content\":\"还在吗\"}");
        assertTrue(posted.getBoolean("accepted"));
        await(() -> restarted.receiptQueue != null && !((java.util.Map<?, ?>) restarted.receiptQueue.recentStatuses).isEmpty());
    }
}
