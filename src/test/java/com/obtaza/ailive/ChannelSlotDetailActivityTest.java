package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/** A customer's slot from the customer detail, and its script. */
public class ChannelSlotDetailActivityTest extends ChannelAdminSupport {
    static final String SCRIPT = "欢迎来到直播间，今天上新夏季连衣裙。";

    @Test
    public void slotRowOpensSlotDetailAndItsScript() throws Exception {
        signInDistributor(2, 0);
        merchantId = onboard(CUSTOMER, 30, 0).getString("merchantId");
        call("POST", "api/merchants/" + merchantId + "/live-slots", adminToken,
                "{\"kind\":\"pasted_script\",\"title\":\"夏季新品\",\"content\":\"" + SCRIPT + "\"}");
        ChannelCustomerDetailActivity detail = launch(ChannelCustomerDetailActivity.class,
                new android.content.Intent().putExtra("com.obtaza.ailive.extra.CHANNEL_MERCHANT_ID", merchantId));
        ViewGroup slots = detail.findViewById(R.id.live_slots_container);
        await(() -> slots.getChildCount() > 0);
        slots.getChildAt(0).performClick();
        ChannelSlotDetailActivity slot = follow(detail, ChannelSlotDetailActivity.class);
        await(() -> text(slot, R.id.slot_title).equals("夏季新品"));
        assertTrue(text(slot, R.id.slot_script).contains(String.valueOf(SCRIPT.length())));
        slot.findViewById(R.id.slot_open_script).performClick();
        ChannelCustomerScriptActivity script = follow(slot, ChannelCustomerScriptActivity.class);
        await(() -> text(script, R.id.script_status_editor).equals(SCRIPT));
        assertTrue(text(script, R.id.script_status_count).contains(String.valueOf(SCRIPT.length())));
        assertEquals(script.getString(R.string.state_card_read_only_text), text(script, R.id.script_state_card_title));
    }

    @Test
    public void slotGoneShowsMissingMessage() throws Exception {
        signInDistributor(2, 0);
        merchantId = onboard(CUSTOMER, 30, 0).getString("merchantId");
        ChannelSlotDetailActivity slot = launch(ChannelSlotDetailActivity.class, new android.content.Intent()
                .putExtra("com.obtaza.ailive.extra.CHANNEL_SLOT_MERCHANT_ID", merchantId)
                .putExtra("com.obtaza.ailive.extra.CHANNEL_SLOT_ID", "slot-gone"));
        await(() -> slot.findViewById(R.id.slot_error).getVisibility() == View.VISIBLE);
        assertEquals(slot.getString(R.string.channel_slot_missing), text(slot, R.id.slot_error));
        assertEquals(View.GONE, slot.findViewById(R.id.slot_open_script).getVisibility());
    }
}
