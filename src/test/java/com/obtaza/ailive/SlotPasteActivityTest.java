package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A pasted script becomes a pasted_script slot. */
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

    @Test
    public void anExistingSlotLoadsItsScriptAndSavesTheEdit() throws Exception {
        signedIn(false);
        String id = call("POST", slotsPath(), token, "{\"kind\":\"pasted_script\",\"title\":\"旧标题\",\"content\":\"旧脚本\"}")
                .getJSONObject("slot").getString("id");
        SlotPasteActivity screen = open(SlotPasteActivity.class, "slotPasteBackendUrl",
                new android.content.Intent().putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", id));
        EditText content = screen.findViewById(R.id.etSlotPasteContent);
        await(() -> "旧脚本".equals(content.getText().toString()) && !screen.inputsLocked);
        content.setText("新脚本");
        screen.findViewById(R.id.btnSlotPasteSubmit).performClick();
        await(() -> screen.isFinishing());
        assertEquals(1, slots().length());
        assertEquals("新脚本", slots().getJSONObject(0).getString("content"));
        assertEquals("旧标题", slots().getJSONObject(0).getString("title"));
    }
}
