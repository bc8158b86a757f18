/*
 * Opens a detail screen for one channel slot, reading the merchant id and slot id from intent
 * extras, trimmed and defaulting to empty when absent. The back and refresh buttons get
 * SlotClickListener cases 0 and 1. onCreate then hands three separate ChannelSlotHolder instances
 * bound to this activity to runInBackground with the flag true.
 */
package com.obtaza.ailive;

import app.live.InsetsUtils;
import app.live.SlotClickListener;
import app.live.ChannelSlotHolder;
import app.live.BaseAssistantActivity;

import android.os.Bundle;
import android.view.View;

public final class ChannelSlotDetailActivity extends BaseAssistantActivity {
    public String merchantId = "";
    public String channelSlotId = "";
    public View rootView;
    public boolean refreshPending;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_slot_detail);
        InsetsUtils.applyTopInset(this, R.id.slot_content);
        rootView = findViewById(R.id.slot_content);

        String merchantExtra = getIntent().getStringExtra("com.obtaza.ailive.extra.CHANNEL_SLOT_MERCHANT_ID");
        merchantId = merchantExtra == null ? "" : merchantExtra.trim();
        String slotExtra = getIntent().getStringExtra("com.obtaza.ailive.extra.CHANNEL_SLOT_ID");
        channelSlotId = slotExtra != null ? slotExtra.trim() : "";

        findViewById(R.id.slot_back_button).setOnClickListener(new SlotClickListener(this, 0));
        findViewById(R.id.slot_refresh_button).setOnClickListener(new SlotClickListener(this, 1));

        runInBackground(
                new ChannelSlotHolder(this),
                new ChannelSlotHolder(this),
                new ChannelSlotHolder(this),
                true
        );
    }

}
