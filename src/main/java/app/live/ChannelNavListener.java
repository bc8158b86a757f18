/*
 * Maps a click on the channel admin screen to an action by the index given at construction: a
 * one-time background load, closing the screen, or opening a channel activity built with the
 * activity's createIntent; any index outside 0 through 5 opens the live sessions list.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelAdminActivity;
import com.obtaza.ailive.ChannelCodesActivity;
import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.ChannelIssueCodesActivity;
import com.obtaza.ailive.ChannelLiveSessionsActivity;
import com.obtaza.ailive.ChannelOnboardActivity;

import app.common.ItemFactory;

public final class ChannelNavListener implements View.OnClickListener {
    public final int action;
    public final ChannelAdminActivity activity;

    public ChannelNavListener(ChannelAdminActivity adminActivity, int action) {
        this.action = action;
        this.activity = adminActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // loaded is set before the load is queued, so further clicks do nothing even while
                // the first load runs; nothing here clears it again.
                if (!this.activity.loaded) {
                    this.activity.loaded = true;
                    this.activity.runInBackground(new ItemFactory(8), new ChannelAdminCallback(this.activity), new ChannelAdminCallback(this.activity), true);
                    return;
                }
                return;
            case 1:
                this.activity.finish();
                return;
            case 2:
                this.activity.startActivity(this.activity.createIntent(ChannelOnboardActivity.class));
                return;
            case 3:
                this.activity.startActivity(this.activity.createIntent(ChannelIssueCodesActivity.class));
                return;
            case 4:
                ChannelAdminActivity channelAdminActivity = this.activity;
                // The customers list opens with the channel filter set to "all".
                channelAdminActivity.startActivity(channelAdminActivity.createIntent(ChannelCustomersActivity.class).putExtra("com.obtaza.ailive.extra.CHANNEL_FILTER", "all"));
                return;
            case 5:
                this.activity.startActivity(this.activity.createIntent(ChannelCodesActivity.class));
                return;
            default:
                this.activity.startActivity(this.activity.createIntent(ChannelLiveSessionsActivity.class));
                return;
        }
    }
}
