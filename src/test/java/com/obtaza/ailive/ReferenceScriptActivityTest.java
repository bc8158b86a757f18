package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A slot's reference script is generated from its product fields, accepted, edited and saved. */
public class ReferenceScriptActivityTest extends SlotsAppTest {
    private String slotId;
    private ActivityController<ReferenceScriptActivity> controller;

    private ReferenceScriptActivity openScript() throws Exception {
        signedIn(true);
        slotId = call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"防晒衣\"}").getJSONObject("slot").getString("id");
        call("PUT", slotsPath() + "/" + slotId + "/store-info", token,
                "{\"items\":[{\"key\":\"卖点\",\"value\":\"轻薄透气\"}]}");
        return reopen();
    }

    private ReferenceScriptActivity reopen() {
        controller = Robolectric.buildActivity(ReferenceScriptActivity.class, new Intent()
                .setClassName(RuntimeEnvironment.getApplication(), ReferenceScriptActivity.class.getName())
                .putExtra("referenceScriptBackendUrl", url())
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", slotId)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_TITLE", "防晒衣")).setup();
        ReferenceScriptActivity screen = controller.get();
        await(() -> !screen.busy);
        return screen;
    }

    @Test
    public void aGeneratedCandidateIsAcceptedAsTheSlotsScript() throws Exception {
        ReferenceScriptActivity screen = openScript();
        screen.findViewById(R.id.peekButton).performClick();
        await(() -> !screen.candidateId.isEmpty() && !screen.busy);
        String candidate = ((EditText) screen.findViewById(R.id.scriptInput)).getText().toString();
        assertTrue(candidate, candidate.contains("轻薄透气"));
        screen.findViewById(R.id.submitButton).performClick();
        await(() -> savedScriptNow().equals(candidate));
    }

    @Test
    public void anEditedScriptIsSaved() throws Exception {
        ReferenceScriptActivity screen = openScript();
        ((EditText) screen.findViewById(R.id.scriptInput)).setText("今天的防晒衣轻薄透气。");
        screen.findViewById(R.id.submitButton).performClick();
        await(() -> savedScriptNow().equals("今天的防晒衣轻薄透气。"));
    }

    private String savedScriptNow() {
        try {
            JSONObject state = call("GET", slotsPath() + "/" + slotId + "/reference-script", token, null);
            return state.isNull("script") ? "" : state.getJSONObject("script").getString("content");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An unsaved edit is sealed in the draft store and offered again when the screen comes back. */
    @Test
    public void anUnsavedEditSurvivesTheScreensRecreation() throws Exception {
        ReferenceScriptActivity first = openScript();
        ((EditText) first.findViewById(R.id.scriptInput)).setText("还没保存的开场白");
        controller.pause().stop().destroy();
        assertFalse("the draft is sealed", RuntimeEnvironment.getApplication()
                .getSharedPreferences("reference_script_recovery_store", 0).getAll().toString().contains("还没保存的开场白"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("reference_script_recovery_store", 0).getAll().size() > 0);
        ReferenceScriptActivity second = reopen();
        await(() -> "还没保存的开场白".equals(((EditText) second.findViewById(R.id.scriptInput)).getText().toString()));
        assertEquals(second.getString(R.string.reference_script_draft_restored), ShadowToast.getTextOfLatestToast());
        assertEquals("", savedScriptNow());
    }

    @Test
    public void savingASlotDeletedElsewhereClosesTheScreen() throws Exception {
        ReferenceScriptActivity screen = openScript();
        call("DELETE", slotsPath() + "/" + slotId, token, null);
        ((EditText) screen.findViewById(R.id.scriptInput)).setText("新的开场白");
        screen.findViewById(R.id.submitButton).performClick();
        await(() -> screen.isFinishing());
        assertEquals(screen.getString(R.string.reference_live_slot_gone), ShadowToast.getTextOfLatestToast());
    }
}
