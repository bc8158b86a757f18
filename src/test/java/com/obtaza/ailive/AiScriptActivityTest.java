package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A9 and D9: an AI script is generated behind the access check and becomes a slot. */
public class AiScriptActivityTest extends SlotsAppTest {
    private AiScriptActivity typed(String prompt) {
        AiScriptActivity screen = open(AiScriptActivity.class, "aiScriptBackendUrl", null);
        await(() -> !screen.busy);
        ((EditText) screen.findViewById(R.id.ai_script_prompt_input)).setText(prompt);
        screen.findViewById(R.id.ai_script_main_action).performClick();
        return screen;
    }

    @Test
    public void probe() throws Exception {
        signedIn(true);
        AiScriptActivity screen = typed("夏季防晒衣，轻薄透气，适合户外");
        for (int i = 0; i < 20; i++) {
            await(() -> true);
            Thread.sleep(200);
            System.out.println("PROBE " + i + " busy=" + screen.busy + " st=" + screen.state.currentState() + " info=" + screen.infoDialog + " conf=" + screen.confirmDialog + " dlg=" + ShadowDialog.getLatestDialog()
                    + " gen=" + call("GET", "api/merchants/" + merchantId() + "/ai-script", token, null).opt("generation"));
        }
    }
}
