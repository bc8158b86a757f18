/*
 * Click handler for ChannelSlotDetailActivity: slot index 0 closes the activity. Any other index
 * asks it to runInBackground with three new ChannelSlotHolder objects for the same activity and a
 * true flag.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelSlotDetailActivity;

public final class SlotClickListener implements View.OnClickListener {

    public final int slotIndex;

    public final ChannelSlotDetailActivity activity;

    public SlotClickListener(ChannelSlotDetailActivity activity, int slotIndex) {
        this.slotIndex = slotIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = slotIndex;
        ChannelSlotDetailActivity host = activity;
        if (action == 0) {
            host.finish();
            return;
        }
        host.runInBackground(new ChannelSlotHolder(host), new ChannelSlotHolder(host), new ChannelSlotHolder(host), true);
    }
}
