/*
 * Receives session-list results for ChannelLiveSessionsActivity and writes them into the
 * activity's lists, cursor and loading flags before re-rendering. Mode 0 appends one more page of
 * ended sessions. Any other mode replaces both the live and the ended list from a two-element
 * result. Each path first clears its loading flag, then drops the reply when requestId no longer
 * equals activity.pageNo, so only the latest request changes the lists.
 */
package app.live;

import android.view.View;

import app.sheet.TaskRunnable;

import com.obtaza.ailive.ChannelLiveSessionsActivity;
import com.obtaza.ailive.R;

import java.util.ArrayList;

public final class ChannelSessionsCallback implements ResultCallback, ErrorCallback {
    public final ChannelLiveSessionsActivity activity;
    public final int mode;
    public final int requestId;

    public ChannelSessionsCallback(ChannelLiveSessionsActivity channelLiveSessionsActivity, int i, int i3) {
        this.mode = i3;
        this.activity = channelLiveSessionsActivity;
        this.requestId = i;
    }

    @Override // app.live.ResultCallback
    public final void accept(Object obj) {
        switch (mode) {
            case 0:
                ItemListHolder itemListHolder = (ItemListHolder) obj;
                // Cleared before the staleness check, so a stale reply still ends the load-more
                // state.
                activity.loadingMore = false;
                // Example: a request made as page 3 that returns after pageNo moved to 4 fails 3
                // == 4, and the reply is ignored.
                if (requestId == activity.pageNo) {
                    activity.cursor = itemListHolder.stage;
                    activity.endedSessions.addAll(itemListHolder.items);
                    activity.render();
                    activity.scrollView.post(new TaskRunnable(11, activity));
                    break;
                } else {
                    return;
                }
            default:
                // Index 0 holds the live sessions and index 1 the ended sessions; only index 1's
                // stage becomes the cursor for later pages.
                ItemListHolder[] itemListHolderArr = (ItemListHolder[]) obj;
                ArrayList pastSessions = activity.endedSessions;
                ArrayList liveSessions = activity.liveSessions;
                activity.loading = false;
                activity.showPullHint(null);
                if (requestId == activity.pageNo) {
                    activity.loaded = true;
                    // A successful reload clears ended, the flag that onError sets.
                    activity.ended = false;
                    liveSessions.clear();
                    liveSessions.addAll(itemListHolderArr[0].items);
                    pastSessions.clear();
                    pastSessions.addAll(itemListHolderArr[1].items);
                    activity.cursor = itemListHolderArr[1].stage;
                    activity.render();
                    // The chips are shown and the skeleton is hidden only here, after a current
                    // full reload succeeds.
                    activity.rootView.findViewById(R.id.channelLiveSessionsChips).setVisibility(View.VISIBLE);
                    activity.rootView.findViewById(R.id.skeleton).setVisibility(View.GONE);
                    activity.scrollView.post(new TaskRunnable(11, activity));
                    break;
                } else {
                    return;
                }
        }
    }

    @Override // app.live.ErrorCallback
    public final void onError(ApiException4 updateContext, String errorMessage) {
        activity.loadingMore = false;
        // loadingMore is cleared for any failure, but only a failure of the current request marks
        // the list ended and applies status style 3.
        if (requestId != activity.pageNo) {
            return;
        }
        activity.ended = true;
        ChannelLiveSessionsActivity.styleStatus(activity.rootView, 3);
    }
}
