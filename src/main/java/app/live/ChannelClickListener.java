/*
 * One listener class serves several buttons of the channel broadcast screen, picked by action: 0
 * closes the activity, 1 requests the first page, and any other value may load the next page.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelBroadcastActivity;

public final class ChannelClickListener implements View.OnClickListener {
    public final int action;
    public final ChannelBroadcastActivity activity;

    public ChannelClickListener(ChannelBroadcastActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0 -> activity.finish();
            case 1 -> activity.requestFirstPage();
            default -> {
                // The next page loads only while the activity's reachedEnd flag is true; otherwise
                // the click does nothing.
                if (activity.reachedEnd) {
                    activity.loadNextPage();
                }
            }
        }
    }
}
