package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.live.Platform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;

/** The ignore list as the profile opens it, against the backend stand-in. */
public class IgnoreListActivityTest extends AppTest {
    static final String PHONE = "13800002020";

    String token;
    String merchant;

    IgnoreListActivity open() throws Exception {
        signIn(PHONE, "secret1");
        IgnoreListActivity screen = launch(IgnoreListActivity.class,
                IgnoreListActivity.createIntent(RuntimeEnvironment.getApplication(), Platform.DOUYIN, "", url()));
        await(() -> screen.selection != null && !screen.loading);
        return screen;
    }

    void setUpAccount() throws Exception {
        token = register(PHONE, "secret1");
        grant(PHONE, 30, 3600);
        merchant = call("GET", "api/me", token, null).getJSONArray("merchants").getJSONObject(0).getString("id");
    }

    JSONArray douyin() throws Exception {
        return call("GET", "api/merchants/" + merchant + "/ignored-accounts", token, null)
                .getJSONObject("platforms").getJSONArray("douyin");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void addPickRemoveAndTheOwnAccountSwitch() throws Exception {
        setUpAccount();
        // A viewer comments in a session, so the pick sheet has one recent viewer.
        String session = call("POST", "api/sessions", token, "{}").getString("id");
        call("POST", "test-only/comment", null, new JSONObject().put("sessionId", session)
                .put("userName", "小明").put("content", "多少钱").toString());
        IgnoreListActivity screen = open();
        assertEquals("已忽略 0 个账号", text(screen.findViewById(R.id.ignore_list_root), R.id.ignore_list_count));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.ignore_list_own_account_switch)).isChecked());

        screen.findViewById(R.id.ignore_list_add).performClick();
        EditText input = screen.addDialog.findViewById(R.id.ignore_add_input);
        input.setText("路人甲");
        screen.addDialog.findViewById(R.id.ignore_add_confirm).performClick();
        await(() -> !screen.busy);
        assertEquals("已忽略 路人甲", ShadowToast.getTextOfLatestToast());
        assertEquals("已忽略 1 个账号", text(screen.findViewById(R.id.ignore_list_root), R.id.ignore_list_count));

        screen.findViewById(R.id.ignore_list_pick).performClick();
        LinearLayout viewers = screen.pickView.findViewById(R.id.ignore_pick_rows);
        await(() -> viewers.getChildCount() == 1 && viewers.getChildAt(0).findViewById(R.id.ignore_viewer_ignore).isEnabled());
        assertEquals("小明", text(viewers.getChildAt(0), R.id.ignore_viewer_name));
        assertTrue(text(viewers.getChildAt(0), R.id.ignore_viewer_activity).startsWith("评论“多少钱”"));
        viewers.getChildAt(0).findViewById(R.id.ignore_viewer_ignore).performClick();
        await(() -> !screen.busy);
        assertEquals(View.VISIBLE, viewers.getChildAt(0).findViewById(R.id.ignore_viewer_locked).getVisibility());
        JSONArray held = douyin();
        assertEquals(2, held.length());
        assertEquals("picked", held.getJSONObject(1).getString("source"));
        screen.pickDialog.dismiss();

        LinearLayout rows = screen.findViewById(R.id.ignore_list_entries);
        View first = rows.getChildAt(0);
        first.findViewById(R.id.ignore_entry_remove).performClick();
        first = rows.getChildAt(0);
        assertEquals("移除 路人甲？", text(first, R.id.ignore_entry_confirm_text));
        first.findViewById(R.id.ignore_entry_confirm_remove).performClick();
        await(() -> !screen.busy);
        assertEquals("已忽略 1 个账号", text(screen.findViewById(R.id.ignore_list_root), R.id.ignore_list_count));
        assertEquals("小明", douyin().getJSONObject(0).getString("nickname"));
        assertEquals(1, douyin().length());

        screen.findViewById(R.id.ignore_list_own_account_row).performClick();
        await(() -> !screen.policyUpdating);
        assertFalse(((SwitchCompat) screen.findViewById(R.id.ignore_list_own_account_switch)).isChecked());
        assertFalse(call("GET", "api/merchants/" + merchant + "/ignored-accounts", token, null).getBoolean("ignoreOwnAccount"));
    }

    @Test
    public void anAddOfAListedNameOrPastTheServersLimitKeepsTheList() throws Exception {
        setUpAccount();
        JSONArray entries = new JSONArray();
        for (int i = 0; i < 99; i++) entries.put(new JSONObject().put("nickname", "观众" + i).put("source", "manual"));
        call("POST", "api/merchants/" + merchant + "/ignored-accounts/douyin", token, new JSONObject().put("entries", entries).toString());
        IgnoreListActivity screen = open();
        // Another device fills the last place meanwhile.
        call("POST", "api/merchants/" + merchant + "/ignored-accounts/douyin", token, "{\"entries\":[{\"nickname\":\"观众99\"}]}");
        screen.findViewById(R.id.ignore_list_add).performClick();
        EditText input = screen.addDialog.findViewById(R.id.ignore_add_input);
        input.setText("观众0");
        screen.addDialog.findViewById(R.id.ignore_add_confirm).performClick();
        await(() -> !screen.busy);
        assertEquals("观众0 已在名单中", ShadowToast.getTextOfLatestToast());
        input.setText("路人乙");
        screen.addDialog.findViewById(R.id.ignore_add_confirm).performClick();
        await(() -> !screen.busy);
        assertEquals("每个平台最多忽略 100 个账号。", ShadowToast.getTextOfLatestToast());
        assertEquals("已忽略 100 个账号", text(screen.findViewById(R.id.ignore_list_root), R.id.ignore_list_count));
        assertTrue(screen.addDialog.isShowing());
    }
}
