/*
 * Routes a click on a ChannelLiveSessionsActivity view to one of three actions picked by the
 * action code fixed at construction, so one listener class can serve several buttons.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelLiveSessionsActivity;

public final class ChannelLiveClickListener implements View.OnClickListener {
    public final int action;
    public final ChannelLiveSessionsActivity activity;

    public ChannelLiveClickListener(ChannelLiveSessionsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        ChannelLiveSessionsActivity activity = this.activity;
        // Code 0 closes the activity and code 1 reloads from the first page. Any other code asks
        // for the next page only once the activity's ended flag is set; otherwise the click does
        // nothing.
        switch (action) {
            case 0:
                int defaultValue = ChannelLiveSessionsActivity.defaultValue;
                activity.finish();
                return;
            case 1:
                int defaultValue2 = ChannelLiveSessionsActivity.defaultValue;
                activity.loadFirstPage();
                return;
            default:
                if (activity.ended) {
                    activity.loadNextPage();
                    return;
                }
                return;
        }
    }
}
