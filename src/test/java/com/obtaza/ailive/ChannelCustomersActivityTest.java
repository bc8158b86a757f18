package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** A stat of the overview opens the customer list filtered by it; the list's own filters reload it; it pages by 50. */
public class ChannelCustomersActivityTest extends ChannelAdminSupport {

    private static int customerRows(ViewGroup list) {
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(R.id.channel_customer_name) != null) rows++;
        return rows;
    }

    @Test
    public void suspendedStatListsOnlySuspendedCustomers() throws Exception {
        signInDistributor(2, 0);
        onboard(CUSTOMER, 30, 0);
        String suspended = onboard("13900000003", 30, 0).getString("merchantId");
        call("POST", "api/distributor/customers/" + suspended + "/status", adminToken, "{\"status\":\"suspended\"}");
        ChannelAdminActivity admin = launch(ChannelAdminActivity.class, null);
        await(() -> admin.findViewById(R.id.channel_admin_content).getVisibility() == View.VISIBLE);
        assertTrue(text(admin, R.id.channel_admin_count_suspended).contains("1"));
        admin.findViewById(R.id.btn_stat_banned).performClick();
        ChannelCustomersActivity list = follow(admin, ChannelCustomersActivity.class);
        assertEquals("suspended", list.filter);
        ViewGroup rows = list.findViewById(R.id.channel_customers_list);
        await(() -> customerRows(rows) == 1);
        assertTrue(text(list, R.id.channel_customers_status_hint).contains("1"));
        list.findViewById(R.id.btnStatusAll).performClick();
        await(() -> customerRows(rows) == 2);
    }

    @Test
    public void aSecondPageHoldsTheCustomersBeyondFifty() throws Exception {
        signInDistributor(1, 3600);
        String password = "";
        for (int i = 0; i < 53; i++) {
            String made = onboard(String.format("1390001%04d", i), i == 3 ? 30 : 0, i == 3 ? 1 : 0).getString("password");
            if (i == 3) password = made;
        }
        // The fourth customer made goes live.
        String customerToken = customerToken("13900010003", password);
        call("POST", "api/sessions/" + call("POST", "api/sessions", customerToken, "{}").getString("id") + "/start", customerToken, "{}");
        ChannelCustomersActivity list = launch(ChannelCustomersActivity.class, null);
        ViewGroup rows = list.findViewById(R.id.channel_customers_list);
        await(() -> customerRows(rows) == 50);
        assertEquals("商户0052", firstName(rows));
        View more = list.findViewById(R.id.channel_customers_load_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        await(() -> customerRows(rows) == 53);
        assertEquals(View.GONE, more.getVisibility());
        // 最近直播 on the sort sheet puts the customer who went live first.
        list.findViewById(R.id.channel_customers_regenerate).performClick();
        list.filterDialog.findViewById(R.id.segmentCode).performClick();
        await(() -> "商户0003".equals(firstName(rows)));
    }

    private static String firstName(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.channel_customer_name);
            if (name != null) return name.getText().toString();
        }
        return null;
    }
}
