package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A11: a pasted script becomes a pasted_script slot. */
public class SlotPasteActivityTest extends SlotsAppTest {
    @Test
    public void savingAPastedScriptCreatesTheSlotWithItsText() throws Exception {
        signedIn(false);
        SlotPasteActivity screen = open(SlotPasteActivity.class, "slotPasteBackendUrl", null);
        ((EditText) screen.findViewById(R.id.etSlotPasteTitle)).setText("夏季新品");
        ((EditText) screen.findViewById(R.id.etSlotPasteContent)).setText("大家好，今天上新夏季连衣裙。");
        screen.findViewById(R.id.btnSlotPasteSubmit).performClick();
        await(() -> screen.isFinishing());
        JSONObject slot = slots().getJSONObject(0);
        assertEquals("pasted_script", slot.getString("kind"));
        assertEquals("夏季新品", slot.getString("title"));
        assertEquals("大家好，今天上新夏季连衣裙。", slot.getString("content"));
    }

    @Test
    public void aMissingTitleSendsNothing() throws Exception {
        signedIn(false);
        SlotPasteActivity screen = open(SlotPasteActivity.class, "slotPasteBackendUrl", null);
        ((EditText) screen.findViewById(R.id.etSlotPasteContent)).setText("只有正文");
        screen.findViewById(R.id.btnSlotPasteSubmit).performClick();
        assertEquals(screen.getString(R.string.toast_script_upload_title_required), ShadowToast.getTextOfLatestToast());
        assertTrue(slots().length() == 0);
    }
}
