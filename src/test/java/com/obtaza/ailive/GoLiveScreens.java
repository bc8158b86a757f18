package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import testing.AppTest;

/** The go-live screens as the home screen opens them, for the tests of the go-live and voice jobs. */
abstract class GoLiveScreens extends AppTest {
    static final String PHONE = "13800001111";

    String merchant;
    String token;
    String slot;

    /** Registers, grants (or not) and signs in; returns the config screen that the home screen opens for a new slot. */
    BroadcastConfigActivity openConfig(boolean paid) throws Exception {
        token = register(PHONE, "secret1");
        if (paid) grant(PHONE, 30, 3600);
        merchant = call("GET", "api/me", token, null).getJSONArray("merchants").getJSONObject(0).getString("id");
        slot = call("POST", "api/merchants/" + merchant + "/live-slots", token, "{\"title\":\"春季新品\"}")
                .getJSONObject("slot").getString("id");
        Intent next = signIn(PHONE, "secret1");
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        MainActivity home = (MainActivity) launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        await(() -> home.currentProfile != null);
        home.startPreparedSlot(slot, "春季新品");
        Intent config = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull(config);
        assertEquals(BroadcastConfigActivity.class.getName(), config.getComponent().getClassName());
        return launch(BroadcastConfigActivity.class, config);
    }

    /** Picks the host voice as the voice picker hands it back to the host card's request. */
    void chooseHostVoice(BroadcastConfigActivity config, String versionId, String label) {
        config.findViewById(R.id.bc_host_voice).performClick();
        Intent picker = Shadows.shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(VoiceSelectionActivity.class.getName(), picker.getComponent().getClassName());
        Shadows.shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("voiceSelectionResultVersionId", versionId).putExtra("voiceSelectionResultLabel", label)
                .putExtra("voiceSelectionResultRole", "host"));
        await(() -> config.hostVoiceSet && !config.saving);
    }
}
