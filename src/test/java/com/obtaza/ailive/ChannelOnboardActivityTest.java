package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

/** Onboarding a customer charges the distributor's quota. */
public class ChannelOnboardActivityTest extends ChannelAdminSupport {

    private ChannelOnboardActivity openFromOverview() {
        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.findViewById(R.id.channel_admin_content).getVisibility() == View.VISIBLE);
        admin.findViewById(R.id.btn_2).performClick();
        return follow(admin, ChannelOnboardActivity.class);
    }

    private static void fill(ChannelOnboardActivity onboard, String phone, String days, String hours) {
        ((EditText) onboard.findViewById(R.id.channel_phone_input)).setText(phone);
        ((EditText) onboard.findViewById(R.id.channel_quota_start_input)).setText(days);
        ((EditText) onboard.findViewById(R.id.channel_quota_end_input)).setText(hours);
    }

    @Test
    public void onboardCreatesCustomerAndChargesQuota() throws Exception {
        signInDistributor(2, 36000);
        ChannelOnboardActivity onboard = openFromOverview();
        fill(onboard, CUSTOMER, "30", "2");
        onboard.findViewById(R.id.channel_form_apply).performClick();
        await(() -> onboard.findViewById(R.id.success_card).getVisibility() == View.VISIBLE);
        assertTrue(onboard.draftName.contains("139 0000 0002"));
        JSONObject overview = call("GET", "api/distributor/overview", adminToken, null);
        assertEquals(1, overview.getJSONObject("quota").getLong("seats"));
        assertEquals(36000 - 7200, overview.getJSONObject("quota").getLong("liveSeconds"));
        assertEquals(1, overview.getJSONObject("customers").getLong("all"));
    }

    @Test
    public void quotaShortOnServerIsShownAndKnownQuotaBlocksApply() throws Exception {
        signInDistributor(1, 0);
        ChannelOnboardActivity onboard = openFromOverview();
        onboard("13900000003", 30, 0); // the only seat goes elsewhere after the overview was read
        fill(onboard, CUSTOMER, "30", "0");
        assertTrue(onboard.findViewById(R.id.channel_form_apply).isEnabled());
        onboard.findViewById(R.id.channel_form_apply).performClick();
        await(() -> !onboard.submitting);
        assertTrue(text(onboard, R.id.channel_quota_duration_row).contains("渠道额度不足"));
        // The refusal carried the remaining quota: the form now knows it is short.
        onboard.refreshState();
        assertFalse(onboard.findViewById(R.id.channel_form_apply).isEnabled());
        assertEquals(1, call("GET", "api/distributor/overview", adminToken, null).getJSONObject("customers").getLong("all"));
    }

    @Test
    public void takenPhoneSwitchesToExistingAccountFlow() throws Exception {
        signInDistributor(3, 0);
        register(CUSTOMER, "other123");
        ChannelOnboardActivity onboard = openFromOverview();
        fill(onboard, CUSTOMER, "30", "0");
        onboard.findViewById(R.id.channel_form_apply).performClick();
        await(() -> !onboard.submitting);
        assertEquals(CUSTOMER, onboard.savedPhone);
        assertEquals(View.VISIBLE, onboard.findViewById(R.id.channel_quota_status).getVisibility());
        assertFalse(onboard.findViewById(R.id.channel_form_apply).isEnabled());
        onboard.findViewById(R.id.channel_quota_status).performClick();
        ChannelCustomersActivity list = follow(onboard, ChannelCustomersActivity.class);
        assertEquals("0002", list.query);
    }
}
