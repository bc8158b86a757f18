package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;

/** S1's session client: the backend's error envelope becomes a ServiceException; a stop before any start still settles. */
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
        LiveResult created = client.createSession(url(), "测试商品", "", "", "", 0, "", Platform.DOUYIN, null);
        LiveResult stopped = client.stopSession(url(), created.sessionId, "drained");
        assertNotNull(stopped.settlement);
        assertEquals("played_out", stopped.settlement.endMode);
    }
}
