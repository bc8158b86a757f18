package com.obtaza.ailive;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

/** A15: a slot's reference script is generated from its product fields, accepted, edited and saved. */
public class ReferenceScriptActivityTest extends SlotsAppTest {
    private String slotId;

    private ReferenceScriptActivity openScript() throws Exception {
        signedIn(true);
        slotId = call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"防晒衣\"}").getJSONObject("slot").getString("id");
        call("PUT", slotsPath() + "/" + slotId + "/store-info", token,
                "{\"items\":[{\"key\":\"卖点\",\"value\":\"轻薄透气\"}]}");
        ReferenceScriptActivity screen = open(ReferenceScriptActivity.class, "referenceScriptBackendUrl", new Intent()
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", slotId)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_TITLE", "防晒衣"));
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
}
