package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

/** Only an offered release with an https download counts; nothing new or a client ahead is no update. */
public class UpdateCheckerTest {
    static JSONObject answer(String decision, String url) throws Exception {
        return new JSONObject().put("decision", decision)
                .put("release", new JSONObject().put("versionCode", 112).put("versionName", "3.24.0").put("releaseNotes", "修复"))
                .put("download", new JSONObject().put("url", url));
    }

    @Test
    public void decisionsMapToUpdatesAndAnInsecureDownloadIsRefused() throws Exception {
        BroadcastResult mandatory = UpdateChecker.parseDecision(answer("mandatory_update", "https://dl.example/a.apk"));
        assertTrue(mandatory.success && mandatory.valid && mandatory.mandatory);
        assertEquals(112, mandatory.versionCode);
        BroadcastResult optional = UpdateChecker.parseDecision(answer("optional_update", "https://dl.example/a.apk"));
        assertTrue(optional.valid);
        assertFalse(optional.mandatory);
        assertFalse(UpdateChecker.parseDecision(answer("client_ahead", "")).success);
        try {
            UpdateChecker.parseDecision(answer("mandatory_update", "http://dl.example/a.apk"));
            fail("an http download must be refused");
        } catch (ApiException e) {
            assertEquals("UPDATE_UNAVAILABLE", e.detail);
        }
    }
}
