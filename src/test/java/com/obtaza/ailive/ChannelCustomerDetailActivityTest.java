package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** From the overview to the customer list and a customer's detail, and what the admin does there. */
public class ChannelCustomerDetailActivityTest extends ChannelAdminSupport {
    private JSONObject customer() throws Exception {
        return call("GET", "api/distributor/customers/" + merchantId, adminToken, null);
    }

    @Test
    public void suspendAndActivateCustomer() throws Exception {
        ChannelCustomerDetailActivity detail = openCustomer(2, 0);
        assertEquals(merchantId, detail.merchantId);
        detail.findViewById(R.id.detail_topup_days).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_confirm_delete).performClick();
        await(() -> !detail.busy2);
        assertEquals("suspended", customer().getString("state"));
        detail.findViewById(R.id.detail_topup_hours).performClick();
        await(() -> !detail.busy2);
        assertEquals("active", customer().getString("state"));
    }

    @Test
    public void topUpHoursChargesDistributorAndCreditsCustomer() throws Exception {
        ChannelCustomerDetailActivity detail = openCustomer(2, 7200);
        detail.findViewById(R.id.detail_renew).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.extend_hours_input)).setText("2");
        sheet.findViewById(R.id.issue_codes_start).performClick();
        await(() -> !sheet.isShowing());
        assertEquals(7200, customer().getLong("availableSeconds"));
        assertEquals(0, call("GET", "api/distributor/overview", adminToken, null).getJSONObject("quota").getLong("liveSeconds"));
    }

    @Test
    public void activationWithPrefilledDaysChargesOneSeat() throws Exception {
        ChannelCustomerDetailActivity detail = openCustomer(2, 0);
        String before = customer().getString("accessExpiresAt");
        detail.findViewById(R.id.detail_enable).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("30", ((EditText) sheet.findViewById(R.id.channel_quota_start_input)).getText().toString());
        sheet.findViewById(R.id.issue_codes_start).performClick();
        await(() -> !sheet.isShowing());
        assertTrue(java.time.Instant.parse(customer().getString("accessExpiresAt")).isAfter(java.time.Instant.parse(before).plusSeconds(29 * 86400)));
        assertEquals(0, call("GET", "api/distributor/overview", adminToken, null).getJSONObject("quota").getLong("seats"));
    }

    @Test
    public void topUpBeyondKnownQuotaIsRefusedBeforeSending() throws Exception {
        ChannelCustomerDetailActivity detail = openCustomer(2, 3600);
        detail.findViewById(R.id.detail_renew).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.extend_hours_input)).setText("2");
        assertFalse(sheet.findViewById(R.id.issue_codes_start).isEnabled());
        sheet.findViewById(R.id.issue_codes_start).performClick();
        assertFalse(detail.busy2);
        assertEquals(0, customer().getLong("availableSeconds"));
    }

    @Test
    public void passwordResetShowsNewCredentials() throws Exception {
        ChannelCustomerDetailActivity detail = openCustomer(2, 0);
        detail.findViewById(R.id.detail_reset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_confirm_unbind).performClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.credentials_password) != null);
        String password = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.credentials_password)).getText().toString();
        JSONObject login = call("POST", "api/auth/login", null, "{\"username\":\"" + CUSTOMER + "\",\"password\":\"" + password + "\"}");
        assertTrue(login.toString(), login.has("token"));
    }
}
