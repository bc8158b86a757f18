package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.live.RuntimeStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTest;

/** Recording a voice through AudioCapture, consent, and its upload as a cloned voice; blocked while live. */
public class VoiceCloneActivityTest extends AppTest {
    static final String PHONE = "13800002222";

    VoiceCloneActivity open() throws Exception {
        register(PHONE, "secret1");
        signIn(PHONE, "secret1");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return launch(VoiceCloneActivity.class, new Intent().putExtra("voiceCloneBackendUrl", url()));
    }

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aRecordedVoiceWithConsentIsUploadedAsACloneWithItsReference() throws Exception {
        // The microphone hears a loud 440 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short value = (short) (12000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        VoiceCloneActivity clone = open();
        clone.findViewById(R.id.vc_record).performClick();
        await(() -> !clone.recording && clone.audioFile != null);
        assertFalse(clone.findViewById(R.id.vc_next).isEnabled());
        ((CheckBox) clone.findViewById(R.id.vc_consent)).setChecked(true);
        clone.findViewById(R.id.vc_next).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.vc_name_input)).setText("我的声音");
        ShadowDialog.getLatestDialog().findViewById(R.id.vc_name_confirm).performClick();
        await(clone::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(clone).getResultCode());
        String token = call("POST", "api/auth/login", null, "{\"username\":\"" + PHONE + "\",\"password\":\"secret1\"}").getString("token");
        String merchant = call("GET", "api/me", token, null).getJSONArray("merchants").getJSONObject(0).getString("id");
        JSONObject voices = call("GET", "api/merchants/" + merchant + "/voice-profiles", token, null);
        JSONArray versions = voices.getJSONArray("versions");
        JSONObject cloned = versions.getJSONObject(versions.length() - 1);
        assertEquals("user_uploaded", cloned.getString("sourceType"));
        JSONArray profiles = voices.getJSONArray("profiles");
        JSONObject profile = profiles.getJSONObject(profiles.length() - 1);
        assertEquals("我的声音", profile.getString("displayName"));
        assertEquals(profile.getString("id"), cloned.getString("voiceProfileId"));
    }

    @Test
    public void recordingIsBlockedWhileALiveRuns() throws Exception {
        new RuntimeStore(RuntimeEnvironment.getApplication()).prefs.edit().putString("runtime_state", "running")
                .putBoolean("runtime_session_unfinished", true).commit();
        VoiceCloneActivity clone = open();
        assertFalse(clone.findViewById(R.id.vc_record).isEnabled());
        assertFalse(clone.findViewById(R.id.vc_pick_audio).isEnabled());
        assertFalse(((TextView) clone.findViewById(R.id.vc_status)).getText().toString().isEmpty());
        clone.findViewById(R.id.vc_record).performClick();
        assertFalse(clone.recording);
    }
}
