package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.live.CommercialCredentialStore;
import app.live.JobState;
import okhttp3.WebSocket;

/** The realtime link of a live session is replaced, after a token rotation or a failed socket, and the session goes on. */
public class LiveLinkTest extends LiveServiceTest {
    @Test
    public void tokenNearExpiryIsRotatedAndTheSessionSpeaksOnTheNewSocket() throws Exception {
        String id = liveSession(3600);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("commercial_credential_store", 0).edit()
                .putString("token_expires_at", Instant.now().plus(2, ChronoUnit.DAYS).toString()).commit();
        CommercialCredentialStore store = new CommercialCredentialStore(app);
        String before = store.getToken();
        AssistantForegroundService service = startLive(id).get();

        // The new socket passed its own subscribe / client_ready handshake and replaced the old one.
        await(() -> service.authenticated && service.pendingSocket == null && service.linkConnected);
        String rotated = store.getToken();
        assertNotEquals(before, rotated);
        assertEquals(rotated, service.sessionToken);
        assertEquals("TOKEN_INVALID", call("GET", "api/me", before, null).getJSONObject("error").getString("code"));
        speaks(service, id);
    }

    @Test
    public void aFailedSocketIsReconnectedAndTheSessionSpeaksOnTheNewOne() throws Exception {
        String id = liveSession(3600);
        AssistantForegroundService service = startLive(id).get();
        WebSocket first = service.activeSocket;
        first.cancel();
        await(() -> service.linkConnected && service.activeSocket != null && service.activeSocket != first);
        // The link is back: the status reads running again before any comment is played.
        assertEquals("running", service.currentStatus.name);
        // ...and stays so once the reconnect timer's ticks would have come.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("running", service.currentStatus.name);
        speaks(service, id);
    }

    /** A comment is spoken: its audio is fetched with the session's token and played to the end. */
    void speaks(AssistantForegroundService service, String id) throws Exception {
        String audioEventId = call("POST", "test-only/comment", null,
                "{\"sessionId\":\"" + id + "\",\"userName\":\"小李\",\"content\":\"有优惠吗\"}").getString("audioEventId");
        assertFalse(audioEventId.isEmpty());
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return JobState.COMPLETED.equals(((Map<?, ?>) service.receiptQueue.recentStatuses).get(audioEventId));
        });
    }
}
