package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Shadows;

/** Pasted welcome prompts are checked by the backend, then saved to the slot. */
public class WelcomePromptsActivityTest extends SlotsAppTest {
    private WelcomePromptsActivity openFor(String slotId) {
        return open(WelcomePromptsActivity.class, WelcomePromptsActivity.EXTRA_BACKEND_URL, new Intent()
                .putExtra(WelcomePromptsActivity.EXTRA_LIVE_SLOT_ID, slotId)
                .putExtra(WelcomePromptsActivity.EXTRA_DEFAULT_TEXT, "欢迎来到直播间"));
    }

    private void paste(WelcomePromptsActivity screen, String text) {
        screen.findViewById(R.id.welcome_prompts_add_button).performClick();
        ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("p", text));
        screen.editorView.findViewById(R.id.prompt_editor_paste_button).performClick();
    }

    @Test
    public void pastedPromptsAreCheckedThenSaved() throws Exception {
        signedIn(false);
        String slotId = call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"t\"}").getJSONObject("slot").getString("id");
        WelcomePromptsActivity screen = openFor(slotId);
        paste(screen, "欢迎新朋友\n点关注不迷路");
        await(() -> screen.promptListView != null);
        screen.promptListView.findViewById(R.id.session_start_button).performClick();
        await(() -> Shadows.shadowOf(screen).getResultIntent() != null);
        assertEquals(Arrays.asList("欢迎新朋友", "点关注不迷路"),
                Shadows.shadowOf(screen).getResultIntent().getStringArrayListExtra(WelcomePromptsActivity.EXTRA_RESULT_PROMPTS));
    }

    @Test
    public void aPromptOverTheLimitIsLeftOutOfTheSave() throws Exception {
        signedIn(false);
        String slotId = call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"t\"}").getJSONObject("slot").getString("id");
        WelcomePromptsActivity screen = openFor(slotId);
        paste(screen, "欢迎新朋友\n" + "很".repeat(31));
        await(() -> screen.promptListView != null);
        // The prompt over the limit shows its status badge on its row's status line.
        ArrayList<View> rows = new ArrayList<>();
        screen.promptListView.findViewsWithText(rows, "很".repeat(31), View.FIND_VIEWS_WITH_TEXT);
        TextView badge = ((View) rows.get(0).getParent()).findViewById(R.id.prompt_meta_read);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertFalse(badge.getText().toString().isEmpty());
        screen.promptListView.findViewById(R.id.session_start_button).performClick();
        await(() -> Shadows.shadowOf(screen).getResultIntent() != null);
        assertEquals(Arrays.asList("欢迎新朋友"),
                Shadows.shadowOf(screen).getResultIntent().getStringArrayListExtra(WelcomePromptsActivity.EXTRA_RESULT_PROMPTS));
    }

    @Test
    public void aCheckedPromptOpenedForEditingCountsAgainstTheLimit() throws Exception {
        signedIn(false);
        String slotId = call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"t\"}").getJSONObject("slot").getString("id");
        WelcomePromptsActivity screen = openFor(slotId);
        paste(screen, "欢迎新朋友\n点关注不迷路");
        await(() -> screen.promptListView != null);
        android.view.ViewGroup rows = screen.promptListView.findViewById(R.id.prompt_list);
        rows.getChildAt(0).performClick();
        assertEquals("5/30 字", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.prompt_count)).getText().toString());
    }

    @Test
    public void aPromptDeletedFromTheCheckedListIsLeftOutOfTheSave() throws Exception {
        signedIn(false);
        String slotId = call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"t\"}").getJSONObject("slot").getString("id");
        WelcomePromptsActivity screen = openFor(slotId);
        paste(screen, "欢迎新朋友\n点关注不迷路");
        await(() -> screen.promptListView != null);
        android.view.ViewGroup rows = screen.promptListView.findViewById(R.id.prompt_list);
        rows.getChildAt(0).findViewById(R.id.prompt_action).performClick();
        screen.promptListView.findViewById(R.id.session_start_button).performClick();
        await(() -> Shadows.shadowOf(screen).getResultIntent() != null);
        assertEquals(Arrays.asList("点关注不迷路"),
                Shadows.shadowOf(screen).getResultIntent().getStringArrayListExtra(WelcomePromptsActivity.EXTRA_RESULT_PROMPTS));
    }
}
