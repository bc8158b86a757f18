/*
 * Click listener that opens the customer script screen for the slot held by its ChannelSlotHolder,
 * passing the owning activity's merchant id and channel slot id as intent extras.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelCustomerScriptActivity;
import com.obtaza.ailive.ChannelSlotDetailActivity;

public final class ChannelScriptClick implements View.OnClickListener {
    public final ChannelSlotHolder holder;

    public ChannelScriptClick(ChannelSlotHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        ChannelSlotDetailActivity owner;
        // Kind 0 and every other kind run identical code, so the kind value never changes what is
        // launched.
        switch (kind) {
            case 0:
                owner = holder.activity;
                // The activity is read from the holder at click time, so the ids sent are whatever
                // that activity holds when the view is tapped.
                owner.startActivity(owner.createIntent(
                                ChannelCustomerScriptActivity.class)
                        .putExtra("com.obtaza.ailive.extra.CHANNEL_SCRIPT_MERCHANT_ID",
                                owner.merchantId).putExtra(
                                "com.obtaza.ailive.extra.CHANNEL_SCRIPT_SLOT_ID",
                                owner.channelSlotId));
                break;
            default:
                owner = holder.activity;
                owner.startActivity(owner.createIntent(ChannelCustomerScriptActivity.class)
                        .putExtra("com.obtaza.ailive.extra.CHANNEL_SCRIPT_MERCHANT_ID",
                                owner.merchantId).putExtra(
                                "com.obtaza.ailive.extra.CHANNEL_SCRIPT_SLOT_ID",
                                owner.channelSlotId));
                break;
        }
    }

    public final int kind;
}
