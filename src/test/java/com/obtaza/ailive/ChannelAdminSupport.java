package com.obtaza.ailive;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Shadows;

import testing.AppTest;

/** Shared setup of the channel admin tests: a signed-in distributor admin with paid quota. */
public abstract class ChannelAdminSupport extends AppTest {
    static final String ADMIN = "13900000001";
    static final String CUSTOMER = "13900000002";
    protected String adminToken;

    /** Registers a user, makes it a distributor admin with the given quota through the test-only grant, signs it in. */
    protected void signInDistributor(long seats, long liveSeconds) throws Exception {
        adminToken = register(ADMIN, "secret123");
        call("POST", "test-only/grant", null, "{\"username\":\"" + ADMIN + "\",\"distributorSeats\":" + seats
                + ",\"distributorLiveSeconds\":" + liveSeconds + "}");
        signIn(ADMIN, "secret123");
    }

    /** Onboards a customer straight through the stand-in, as another device of the distributor would. */
    protected JSONObject onboard(String phone, int days, int hours) throws Exception {
        return call("POST", "api/distributor/customers", adminToken,
                "{\"username\":\"" + phone + "\",\"days\":" + days + ",\"hours\":" + hours + "}");
    }

    /** Signs a customer in straight through the stand-in, as the customer's own device would. */
    protected String customerToken(String phone, String password) throws Exception {
        return call("POST", "api/auth/login", null, "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\"}").getString("token");
    }

    protected String merchantId;

    /** A customer onboarded beforehand, reached through overview, list and row as the admin does. */
    protected ChannelCustomerDetailActivity openCustomer(long seats, long liveSeconds) throws Exception {
        signInDistributor(seats, liveSeconds);
        merchantId = onboard(CUSTOMER, 30, 0).getString("merchantId");
        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.findViewById(R.id.channel_admin_content).getVisibility() == View.VISIBLE);
        admin.findViewById(R.id.btn_12).performClick();
        ChannelCustomersActivity list = follow(admin, ChannelCustomersActivity.class);
        ViewGroup rows = list.findViewById(R.id.channel_customers_list);
        await(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.channel_customer_name) != null);
        rows.getChildAt(0).performClick();
        ChannelCustomerDetailActivity detail = follow(list, ChannelCustomerDetailActivity.class);
        await(() -> detail.detail != null);
        return detail;
    }

    /** Opens the screen that the given one started last, as the app starts it. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A follow(Activity from, Class<A> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
        }
        return launch(type, next);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
