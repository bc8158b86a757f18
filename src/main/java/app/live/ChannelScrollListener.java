/*
 * Forwards each scroll change of a view to its owning activity so it can load more content: kind 0
 * casts the owner to ChannelBroadcastActivity and calls checkScrollLoadMore, and any other kind
 * casts to ChannelLiveSessionsActivity and calls maybeLoadMore.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelBroadcastActivity;
import com.obtaza.ailive.ChannelLiveSessionsActivity;

public final class ChannelScrollListener implements View.OnScrollChangeListener {
    public final int kind;
    public final BaseAssistantActivity owner;

    public ChannelScrollListener(BaseAssistantActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The cast throws ClassCastException if the owner is not the activity that matches kind.
        switch (kind) {
            case 0:
                ((ChannelBroadcastActivity) owner).checkScrollLoadMore();
                break;
            default:
                ((ChannelLiveSessionsActivity) owner).maybeLoadMore();
                break;
        }
    }
}
