package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issuing activation codes from the overview, then the code list and voiding a code. */
public class ChannelCodesActivityTest extends ChannelAdminSupport {

    private ChannelIssueCodesActivity openIssueCodes(long seats, long liveSeconds) throws Exception {
        signInDistributor(seats, liveSeconds);
        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.findViewById(R.id.channel_admin_content).getVisibility() == View.VISIBLE);
        admin.findViewById(R.id.btn_8).performClick();
        return follow(admin, ChannelIssueCodesActivity.class);
    }

    private static void fill(ChannelIssueCodesActivity issue, String count, String hours) {
        ((EditText) issue.findViewById(R.id.issue_codes_count_input)).setText(count);
        ((EditText) issue.findViewById(R.id.channel_quota_end_input)).setText(hours);
    }

    private JSONObject quota() throws Exception {
        return call("GET", "api/distributor/overview", adminToken, null).getJSONObject("quota");
    }

    @Test
    public void issueCodesThenVoidOneFromTheList() throws Exception {
        ChannelIssueCodesActivity issue = openIssueCodes(5, 36000);
        fill(issue, "2", "1");
        issue.findViewById(R.id.issue_codes_confirm).performClick();
        ViewGroup issued = issue.findViewById(R.id.issue_codes_result_list);
        await(() -> !issue.pending && issued.getChildCount() == 3);
        assertEquals(3, quota().getLong("seats"));
        assertEquals(36000 - 7200, quota().getLong("liveSeconds"));
        JSONArray codes = call("GET", "api/distributor/activation-codes", adminToken, null).getJSONArray("codes");
        assertEquals(codes.getJSONObject(0).getString("code"),
                ((TextView) issued.getChildAt(0).findViewById(R.id.issued_code_text)).getText().toString());

        issue.findViewById(R.id.issue_codes_increment).performClick();
        ChannelCodesActivity list = follow(issue, ChannelCodesActivity.class);
        ViewGroup rows = list.findViewById(R.id.channel_codes_list);
        await(() -> rows.getChildCount() == 3 && rows.getChildAt(0).findViewById(R.id.channel_code_text) != null);
        rows.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.code_sheet_void).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.channel_delete_confirm_submit).performClick();
        String id = codes.getJSONObject(0).getString("id");
        await(() -> !list.hasMore);
        JSONArray voided = call("GET", "api/distributor/activation-codes?status=voided", adminToken, null).getJSONArray("codes");
        assertEquals(1, voided.length());
        assertEquals(id, voided.getJSONObject(0).getString("id"));
        assertEquals(4, quota().getLong("seats"));
        // The list then shows the unused codes only.
        await(() -> rows.getChildCount() == 1 && rows.getChildAt(0).findViewById(R.id.channel_code_text) != null);
    }

    @Test
    public void moreCodesThanKnownSeatsCannotBeConfirmed() throws Exception {
        ChannelIssueCodesActivity issue = openIssueCodes(2, 0);
        fill(issue, "3", "0");
        assertFalse(issue.findViewById(R.id.issue_codes_confirm).isEnabled());
        // The notice names the shortage and what fixes it.
        String notice = ((TextView) issue.findViewById(R.id.channel_quota_duration_row)).getText().toString();
        assertEquals(issue.getString(R.string.balance_short_units_title), notice.split("\n")[0]);
        assertTrue(notice.endsWith(issue.getString(R.string.balance_short_units_action_codes)));
        issue.findViewById(R.id.issue_codes_confirm).performClick();
        assertFalse(issue.pending);
        assertEquals(2, quota().getLong("seats"));
    }
}
