package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

/** The voice picker that the go-live screen opens saves the slot's host voice. */
public class VoiceSelectionActivityTest extends GoLiveScreens {
    static View row(VoiceSelectionActivity picker, String versionId) {
        for (LinearLayout list : new LinearLayout[] {picker.presetList, picker.cloneList}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (versionId.equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void choosingAVoiceSavesItToTheSlotAndTheGoLiveScreenShowsIt() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        config.findViewById(R.id.bc_host_voice).performClick();
        Intent open = Shadows.shadowOf(config).getNextStartedActivityForResult().intent;
        VoiceSelectionActivity picker = launch(VoiceSelectionActivity.class, open);
        await(() -> row(picker, "catalog-promo_female-v1") != null);
        row(picker, "catalog-promo_female-v1").findViewById(R.id.voice_select_button).performClick();
        await(() -> Shadows.shadowOf(picker).getResultCode() == Activity.RESULT_OK);
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertTrue(result.getBooleanExtra("voiceSelectionResultSaved", false));
        assertEquals("catalog-promo_female-v1", call("GET", "api/merchants/" + merchant + "/live-slots/" + slot, token, null)
                .getJSONObject("slot").getJSONObject("hostVoice").getString("voiceId"));
        Shadows.shadowOf(config).receiveResult(open, Activity.RESULT_OK, result);
        await(() -> config.hostVoiceSet);
        String shown = ((TextView) config.findViewById(R.id.bc_host_voice)).getText().toString();
        assertTrue(shown, shown.contains("甜美女声"));
        assertTrue(config.findViewById(R.id.bc_start).isEnabled());
    }

    @Test
    public void inTheDualModeTheAssistantVoiceIsSavedBesideTheHostVoice() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        config.findViewById(R.id.bc_mode_dual).performClick();
        chooseHostVoice(config, "catalog-female-v1", "知性女声");
        config.findViewById(R.id.bc_assistant_voice).performClick();
        VoiceSelectionActivity picker = launch(VoiceSelectionActivity.class, Shadows.shadowOf(config).getNextStartedActivityForResult().intent);
        await(() -> row(picker, "catalog-promo_female-v1") != null);
        row(picker, "catalog-promo_female-v1").findViewById(R.id.voice_select_button).performClick();
        await(() -> Shadows.shadowOf(picker).getResultCode() == Activity.RESULT_OK);
        JSONObject saved = call("GET", "api/merchants/" + merchant + "/live-slots/" + slot, token, null).getJSONObject("slot");
        assertEquals("dual", saved.getString("voiceMode"));
        assertEquals("catalog-female-v1", saved.getJSONObject("hostVoice").getString("voiceId"));
        assertEquals("catalog-promo_female-v1", saved.getJSONObject("assistantVoice").getString("voiceId"));
    }
}
