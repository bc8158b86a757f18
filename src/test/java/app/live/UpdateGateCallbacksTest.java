package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtaza.ailive.GoLiveGuideActivity;
import com.obtaza.ailive.MandatoryUpdateActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTest;

/** A mandatory update (stored, or the backend's) gates every resumed screen but the sign-in; a stale one is dropped. */
public class UpdateGateCallbacksTest extends AppTest {
    SharedPreferences store;

    @Before
    public void clearGate() {
        UpdateGateCallbacks.gateShown = false;
        store = RuntimeEnvironment.getApplication().getSharedPreferences("update_gate_store", 0);
    }

    @Test
    public void pendingMandatoryUpdateRedirectsEveryScreenButLogin() throws Exception {
        store.edit().putBoolean("mandatory_pending", true).putInt("version_code", 112)
                .putString("version_name", "3.24.0").putString("download_url", "https://dl.example/a.apk").apply();
        Activity login = launch(com.obtaza.ailive.LoginActivity.class, null);
        Intent fromLogin = Shadows.shadowOf(login).getNextStartedActivity();
        assertFalse(fromLogin != null && MandatoryUpdateActivity.class.getName().equals(fromLogin.getComponent().getClassName()));

        GoLiveGuideActivity guide = launch(GoLiveGuideActivity.class, null);
        Intent gate = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(MandatoryUpdateActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("3.24.0", gate.getStringExtra("version_name"));
        assertEquals("https://dl.example/a.apk", gate.getStringExtra("download_url"));
    }

    @Test
    public void staleMandatoryFlagIsClearedWithoutRedirect() {
        store.edit().putBoolean("mandatory_pending", true).putInt("version_code", 111).putString("version_name", "3.23.0").apply();
        GoLiveGuideActivity guide = launch(GoLiveGuideActivity.class, null);
        assertNull(Shadows.shadowOf(guide).getNextStartedActivity());
        assertFalse(store.contains("version_name"));
    }

    @Test
    public void aMandatoryReleaseOnTheBackendGatesScreensAndItsButtonOpensTheDownload() throws Exception {
        call("POST", "test-only/release", null,
                "{\"versionCode\":112,\"versionName\":\"3.24.0\",\"downloadUrl\":\"https://dl.example/a.apk\",\"mandatory\":true}");
        Activity login = launch(com.obtaza.ailive.LoginActivity.class, null);
        await(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent forced = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MandatoryUpdateActivity.class.getName(), forced.getComponent().getClassName());
        MandatoryUpdateActivity update = launch(MandatoryUpdateActivity.class, forced);
        update.findViewById(com.obtaza.ailive.R.id.mandatoryNotesTextView).performClick();
        assertEquals("https://dl.example/a.apk", Shadows.shadowOf(update).getNextStartedActivity().getDataString());

        GoLiveGuideActivity guide = launch(GoLiveGuideActivity.class, null);
        assertEquals(MandatoryUpdateActivity.class.getName(), Shadows.shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
