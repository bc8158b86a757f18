/*
 * Handles clicks on the channel codes screen by action code: 0 closes the activity, 1 opens the
 * issue-codes screen, and every other code loads the page after currentPage. currentPage is read
 * at click time, so the next page follows whatever page the activity last recorded.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelCodesActivity;
import com.obtaza.ailive.ChannelIssueCodesActivity;

public final class ChannelCodesClickListener implements View.OnClickListener {
    public final int action;
    public final ChannelCodesActivity activity;

    public ChannelCodesClickListener(ChannelCodesActivity channelCodesActivity, int action) {
        this.action = action;
        this.activity = channelCodesActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                int DEFAULT_VIEW_MODE = ChannelCodesActivity.DEFAULT_VIEW_MODE;
                this.activity.finish();
                return;
            case 1:
                int DEFAULT_VIEW_MODE2 = ChannelCodesActivity.DEFAULT_VIEW_MODE;
                this.activity.startActivity(this.activity.createIntent(ChannelIssueCodesActivity.class));
                return;
            default:
                this.activity.loadCodes(this.activity.currentPage + 1);
                return;
        }
    }
}
