package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** An AI script is generated behind the access check and becomes a slot. */
public class AiScriptActivityTest extends SlotsAppTest {
    private AiScriptActivity typed(String prompt) {
        AiScriptActivity screen = open(AiScriptActivity.class, "aiScriptBackendUrl", null);
        await(() -> screen.state.attempt != null && !screen.busy);
        ((EditText) screen.findViewById(R.id.ai_script_prompt_input)).setText(prompt);
        screen.findViewById(R.id.ai_script_main_action).performClick();
        return screen;
    }

    /** Lets the screen's 3 s polls run until the condition holds. */
    private static void poll(BooleanSupplier condition) {
        await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return condition.getAsBoolean();
        });
    }

    private AiScriptActivity generated() throws Exception {
        signedIn(true);
        AiScriptActivity screen = typed("夏季防晒衣，轻薄透气，适合户外");
        // A paid run confirms its charge first.
        await(() -> screen.infoDialog != null);
        screen.infoDialog.findViewById(R.id.ai_script_charge_confirm_button).performClick();
        poll(() -> screen.state.currentState() == 5 && !screen.busy);
        return screen;
    }

    @Test
    public void aGeneratedScriptBecomesASlotAndOpensTheSlotsTab() throws Exception {
        AiScriptActivity screen = generated();
        assertTrue(((EditText) screen.findViewById(R.id.ai_script_text_input)).getText().toString().contains("轻薄透气"));
        assertEquals("已占用 1 小时 直播时长", ((TextView) screen.findViewById(R.id.ai_script_return_link)).getText().toString());
        // The hour was taken off the 2 h of live time.
        assertEquals(3600, call("GET", "api/merchants/" + merchantId() + "/quota-summary", token, null)
                .getJSONObject("liveDuration").getLong("availableSeconds"));
        assertFalse(screen.findViewById(R.id.ai_script_review_warning).isShown());
        // Reopened on the generated script: no prompt warning, no start row.
        AiScriptActivity reopened = open(AiScriptActivity.class, "aiScriptBackendUrl", null);
        await(() -> reopened.state.currentState() == 5 && !reopened.busy);
        assertFalse(reopened.findViewById(R.id.ai_script_over_limit).isShown() || reopened.findViewById(R.id.ai_script_retry_row).isShown());
        screen.findViewById(R.id.ai_script_main_action).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.ai_script_slot_name_input)).setText("防晒衣专场");
        name.findViewById(R.id.ai_script_slot_confirm).performClick();
        await(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        Intent main = Shadows.shadowOf(screen).getNextStartedActivity();
        JSONObject slot = slots().getJSONObject(0);
        assertEquals("防晒衣专场", slot.getString("title"));
        assertTrue(slot.getString("content").contains("轻薄透气"));
        assertEquals("slots", main.getStringExtra("com.obtaza.ailive.extra.SELECT_TAB"));
        assertEquals(slot.getString("id"), main.getStringExtra("com.obtaza.ailive.extra.PREPARE_SLOT_ID"));
    }

    @Test
    public void anUnpaidAccountGetsTheAccountDialogAndNoRun() throws Exception {
        signedIn(false);
        AiScriptActivity screen = typed("夏季防晒衣");
        await(() -> screen.confirmDialog != null && !screen.busy);
        assertEquals("暂不能使用 AI 话术", ((TextView) screen.confirmDialog.findViewById(R.id.account_issue_title)).getText().toString());
        JSONObject state = call("GET", "api/merchants/" + merchantId() + "/ai-script", token, null);
        assertTrue(state.isNull("generation"));
    }

    @Test
    public void aSecondRunAsksToConfirmTheChargeFirst() throws Exception {
        AiScriptActivity screen = generated();
        screen.findViewById(R.id.ai_script_finish).performClick();
        ((EditText) screen.findViewById(R.id.ai_script_prompt_input)).setText("冬季羽绒服，保暖轻便");
        screen.findViewById(R.id.ai_script_main_action).performClick();
        await(() -> screen.infoDialog != null);
        assertTrue(((TextView) screen.infoDialog.findViewById(R.id.ai_script_charge_access)).getText().toString().endsWith("扣除后剩余 0 小时 0 分钟"));
        screen.infoDialog.findViewById(R.id.ai_script_charge_confirm_button).performClick();
        poll(() -> screen.state.currentState() == 5 && !screen.busy
                && ((EditText) screen.findViewById(R.id.ai_script_text_input)).getText().toString().contains("羽绒服"));
        assertNotNull(screen.state.attempt);
    }

    @Test
    public void aScriptAlreadyMadeIntoASlotElsewhereOpensThatSlot() throws Exception {
        AiScriptActivity screen = generated();
        String generationId = call("GET", "api/merchants/" + merchantId() + "/ai-script", token, null)
                .getJSONObject("generation").getString("id");
        String made = call("POST", slotsPath(), token, "{\"kind\":\"ai_script\",\"title\":\"别处\",\"aiScriptId\":\"" + generationId + "\"}")
                .getJSONObject("slot").getString("id");
        screen.findViewById(R.id.ai_script_main_action).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.ai_script_slot_name_input)).setText("防晒衣专场");
        name.findViewById(R.id.ai_script_slot_confirm).performClick();
        await(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(made, Shadows.shadowOf(screen).getNextStartedActivity().getStringExtra("com.obtaza.ailive.extra.PREPARE_SLOT_ID"));
        assertEquals(1, slots().length());
    }

    @Test
    public void aStateThatCannotBeLoadedShowsTheLoadError() throws Exception {
        signedIn(true);
        // The backend is gone: the state load fails with a network error.
        backend.stop();
        AiScriptActivity screen = launch(AiScriptActivity.class, new Intent().putExtra("aiScriptBackendUrl", url()));
        await(() -> ((android.widget.TextView) screen.findViewById(R.id.ai_script_status)).getText().toString().startsWith("加载失败"));
        assertTrue(screen.state.retryPending);
    }
}
