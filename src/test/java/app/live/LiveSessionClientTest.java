package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;

/**
 * The session client: the backend's error envelope becomes a ServiceException; a stop before any start still settles;
 * an assistant_audio item's private download carries its authorization and is checked against its checksum.
 */
public class LiveSessionClientTest extends AppTest {
    LiveSessionClient client() throws Exception {
        String token = register("13800000001", "secret1");
        grant("13800000001", 30, 3600);
        return new LiveSessionClient(RuntimeEnvironment.getApplication(), new OkHttpClient(), null, token);
    }

    @Test(expected = ServiceException.class)
    public void unknownSessionIsABackendError() throws Exception {
        client().fetchSession(url(), "s-missing");
    }

    @Test
    public void drainedStopOfAnUnstartedSessionSettles() throws Exception {
        LiveSessionClient client = client();
        LiveResult created = client.createSession(url(), "m1", "https://live.douyin.com/123456", "", "", 0, "", Platform.DOUYIN, null);
        LiveResult stopped = client.stopSession(url(), created.sessionId, "drained");
        assertNotNull(stopped.settlement);
        assertEquals("played_out", stopped.settlement.endMode);
    }

    @Test
    public void privateAudioCarriesThePayloadsAuthorizationAndIsCheckedAgainstItsChecksum() throws Exception {
        MockWebServer audio = new MockWebServer();
        audio.enqueue(new MockResponse().setHeader("Content-Type", "audio/wav").setBody("RIFF, not the announced audio"));
        audio.start();
        try {
            String expiry = Instant.now().plusSeconds(600).toString();
            AssistantAudioPayload payload = (AssistantAudioPayload) PayloadParser.parse(new JSONObject()
                    .put("type", "assistant_audio").put("schemaVersion", 2).put("sessionId", "s1").put("runId", "r1")
                    .put("sessionEpoch", 1).put("subscriberEpoch", 1).put("deliverySeq", 1).put("taskId", "t1")
                    .put("utteranceId", "u1").put("audioEventId", "ae1").put("sourceKind", "comment").put("expiresAt", expiry)
                    .put("audioUrl", audio.url("/a.wav").toString()).put("contentType", "audio/wav")
                    .put("checksumSha256", "ab".repeat(32)).put("audioAuthorization",
                            new JSONObject().put("token", "audio-token").put("deviceSessionId", "device-1").put("expiresAt", expiry))
                    .toString());
            try {
                client().downloadPrivateAudio(LiveSlot2.fromSlot(payload, "device-1"), "device-1", null);
                fail("audio that does not match its checksum was accepted");
            } catch (ServiceException e) {
                assertEquals("private_audio_checksum_mismatch", e.action);
            }
            RecordedRequest request = audio.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("audio-token", request.getHeader("x-audio-authorization"));
            assertEquals("device-1", request.getHeader("x-device-session-id"));
        } finally {
            audio.shutdown();
        }
    }
}
