package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.live.DistributorInfo;
import app.live.LiveHelpers;
import app.live.ProfileFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The distributor's channel admin overview, opened as the profile tab opens it. */
public class ChannelAdminActivityTest extends ChannelAdminSupport {
    /** The profile tab of the signed-in user, as the bottom navigation opens it. */
    private MainActivity activity;

    private View profileTab(Intent main) {
        activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_profile);
        return ((ProfileFragment) activity.currentTabFragment).requireView();
    }

    @Test
    public void overviewShowsDistributorQuotaAndOpensCustomers() throws Exception {
        adminToken = register(ADMIN, "secret123");
        call("POST", "test-only/grant", null, "{\"username\":\"" + ADMIN + "\",\"distributorSeats\":5,\"distributorLiveSeconds\":36000}");
        View profile = profileTab(signIn(ADMIN, "secret123"));
        View row = profile.findViewById(R.id.btn_setup_check);
        assertTrue(row.isShown());
        row.performClick();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelAdminActivity.class.getName(), opened.getComponent().getClassName());
        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, opened);
        await(() -> admin.findViewById(R.id.channel_admin_content).getVisibility() == View.VISIBLE);
        assertTrue(text(admin, R.id.channel_admin_name).contains("渠道"));
        assertTrue(text(admin, R.id.channel_admin_seats).contains("5"));
        assertTrue(text(admin, R.id.channel_admin_live_time).contains("10"));
        // No customers yet: the count shows 0 in the zero colour.
        TextView all = admin.findViewById(R.id.channel_admin_count_all);
        assertEquals("0", all.getText().toString());
        assertEquals(admin.getColor(R.color.text_secondary), all.getCurrentTextColor());
        admin.findViewById(R.id.btn_12).performClick();
        Intent next = Shadows.shadowOf(admin).getNextStartedActivity();
        assertEquals(ChannelCustomersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("all", next.getStringExtra("com.obtaza.ailive.extra.CHANNEL_FILTER"));
    }

    @Test
    public void nonDistributorSeesNoChannelAdminRow() throws Exception {
        register(ADMIN, "secret123");
        assertFalse(profileTab(signIn(ADMIN, "secret123")).findViewById(R.id.btn_setup_check).isShown());
    }

    @Test
    public void adminRoleLostOnServerClearsSavedRoleAndLeadsBackToProfile() throws Exception {
        register(ADMIN, "secret123");
        signIn(ADMIN, "secret123");
        android.content.Context context = RuntimeEnvironment.getApplication();
        LiveHelpers.saveChannelAdminSession(context, ADMIN, new DistributorInfo(3, "d-gone", "旧渠道"));
        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.sessionExpiredShown);
        assertEquals(null, LiveHelpers.loadChannelAdminSession(context, ADMIN));
        ShadowDialog.getLatestDialog().findViewById(R.id.channel_admin_required_ok).performClick();
        Intent back = Shadows.shadowOf(admin).getNextStartedActivity();
        assertEquals("profile", back.getStringExtra("com.obtaza.ailive.extra.SELECT_TAB"));
        assertTrue(admin.isFinishing());
    }
}
