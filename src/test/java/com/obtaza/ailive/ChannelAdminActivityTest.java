package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** A25: the distributor's channel admin overview, opened as the profile tab opens it. */
public class ChannelAdminActivityTest extends ChannelAdminSupport {
    @Test
    public void overviewShowsDistributorQuotaAndOpensCustomers() throws Exception {
        signInDistributor(5, 36000);
        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.findViewById(R.id.channel_admin_content).getVisibility() == View.VISIBLE);
        assertTrue(text(admin, R.id.channel_admin_name).contains("渠道"));
        assertTrue(text(admin, R.id.channel_admin_seats).contains("5"));
        assertTrue(text(admin, R.id.channel_admin_live_time).contains("10"));
        admin.findViewById(R.id.btn_12).performClick();
        Intent next = Shadows.shadowOf(admin).getNextStartedActivity();
        assertEquals(ChannelCustomersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("all", next.getStringExtra("com.obtaza.ailive.extra.CHANNEL_FILTER"));
    }

    @Test
    public void nonDistributorGetsAdminRequiredDialog() throws Exception {
        register(ADMIN, "secret123");
        signIn(ADMIN, "secret123");
        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.sessionExpiredShown);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
