package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTest;

/** The voice tab lists the catalog and the merchant's clones; releasing a clone asks first. */
public class VoiceSlotsFragmentTest extends AppTest {
    static final String PHONE = "13800003333";
    String token;
    String merchant;
    String cloneVersion;

    /** Signs in with one cloned voice on the account and opens the voice tab. */
    VoiceSlotsFragment openVoiceTab(boolean onASlot) throws Exception {
        token = register(PHONE, "secret1");
        merchant = call("GET", "api/me", token, null).getJSONArray("merchants").getJSONObject(0).getString("id");
        String profile = call("POST", "api/merchants/" + merchant + "/voice-profiles", token, "{\"displayName\":\"我的声音\"}").getString("id");
        byte[] wav = AudioUtils.pcmToWav(new byte[32000]);
        cloneVersion = call("POST", "api/merchants/" + merchant + "/voice-profiles/" + profile + "/reference-versions", token,
                new JSONObject().put("contentBase64", Base64.getEncoder().encodeToString(wav)).put("consent", new JSONObject()).toString())
                .getString("id");
        if (onASlot) {
            String slot = call("POST", "api/merchants/" + merchant + "/live-slots", token, "{\"title\":\"春季新品\"}")
                    .getJSONObject("slot").getString("id");
            call("PUT", "api/merchants/" + merchant + "/live-slots/" + slot + "/voices", token,
                    "{\"voiceMode\":\"single\",\"hostVoiceId\":\"" + cloneVersion + "\"}");
        }
        Intent next = signIn(PHONE, "secret1");
        @SuppressWarnings("unchecked")
        MainActivity home = (MainActivity) launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        await(() -> home.currentProfile != null);
        home.selectTab(R.id.nav_voice);
        VoiceSlotsFragment tab = (VoiceSlotsFragment) home.getSupportFragmentManager().findFragmentByTag("bottom-tab-voice");
        assertNotNull(tab);
        await(() -> tab.slotsContainer.getChildCount() > 0);
        return tab;
    }

    @Test
    public void theVoiceTabListsTheCatalogGroupsAndTheClones() throws Exception {
        VoiceSlotsFragment tab = openVoiceTab(false);
        assertEquals(1, tab.slotsContainer.getChildCount());
        assertEquals(5, tab.slotGroups.size());
        LinearLayout items = tab.rootView.findViewById(R.id.voice_slots_catalog_items);
        assertTrue(items.getChildCount() > 0);
        String row = texts(tab.slotsContainer.getChildAt(0));
        assertTrue(row, row.contains("我的声音"));
    }

    @Test
    public void releasingAFreeCloneAsksAndThenDeletesIt() throws Exception {
        VoiceSlotsFragment tab = openVoiceTab(false);
        tab.slotsContainer.getChildAt(0).findViewById(R.id.voice_slot_row_release).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialog_slot_released_confirm).performClick();
        await(() -> !tab.slotBusy && tab.slotsContainer.getChildCount() == 0);
        JSONArray profiles = call("GET", "api/merchants/" + merchant + "/voice-profiles", token, null).getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) assertFalse(profiles.getJSONObject(i).getString("displayName").equals("我的声音"));
    }

    @Test
    public void aCloneThatASlotUsesIsNotReleased() throws Exception {
        VoiceSlotsFragment tab = openVoiceTab(true);
        tab.slotsContainer.getChildAt(0).findViewById(R.id.voice_slot_row_release).performClick();
        String status = ((TextView) tab.rootView.findViewById(R.id.voice_slots_status)).getText().toString();
        assertTrue(status, status.contains("春季新品"));
        assertEquals(1, tab.slotsContainer.getChildCount());
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i))).append(' ');
        }
        return all.toString();
    }
}
