package app.live;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;

/** Signing in prefetches the home tab's pages (slot list, voice catalog, quota) into the page cache of that account. */
public class DeviceProfileTest extends AppTest {
    @Test
    public void signingInPrefetchesTheHomePages() throws Exception {
        // The sync is a process-wide singleton; a new process starts without one.
        DeviceProfile.instance = null;
        String token = register("13800003001", "secret1");
        String merchant = call("GET", "api/me", token, null).getJSONArray("merchants").getJSONObject(0).getString("id");
        call("POST", "api/merchants/" + merchant + "/live-slots", token, "{\"kind\":\"pasted_script\",\"title\":\"预热场次\",\"content\":\"大家好\"}");
        signIn("13800003001", "secret1");
        DraftRecoveryStore pages = DraftRecoveryStore.getInstance(RuntimeEnvironment.getApplication());
        MessageText key = new MessageText(LiveHelpers.normalizeBaseUrl(url()), "13800003001", merchant);
        await(() -> pages.readCache(key, "profile.quota.v1") != null);
        assertTrue(pages.readCache(key, "live-slots.list.v1").key.contains("预热场次"));
        assertTrue(new JSONObject(pages.readCache(key, "voice.catalog.v1").key).length() > 0);
    }
}
