/*
 * Receives paged results for the co-host timeline on the broadcast screen, along with failures.
 * kind 0 appends a further page, and any other kind replaces the timeline with the first page, its
 * meta line and an empty-state card. generation is the activity's pageIndex captured when the load
 * started. Each path clears its loading flag first and then drops the result if pageIndex has
 * moved on, so a late reply never changes the views.
 */
package app.live;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtaza.ailive.ChannelBroadcastActivity;
import com.obtaza.ailive.R;

import app.sheet.TaskRunnable;

import java.time.Instant;
import java.util.List;

public final class BroadcastLoadCallback implements ResultCallback, ErrorCallback {
    public final int kind;
    public final ChannelBroadcastActivity activity;
    /**
     * Compared with the activity's pageIndex when a result arrives; a mismatch marks the reply as
     * stale.
     */
    public final int generation;

    public BroadcastLoadCallback(ChannelBroadcastActivity channelBroadcastActivity, int generation, int kind) {
        this.kind = kind;
        this.activity = channelBroadcastActivity;
        this.generation = generation;
    }

    @Override
    public void accept(Object obj) {
        int kind = this.kind;
        ItemBatch batch = (ItemBatch) obj;
        switch (kind) {
            case 0: {
                // Appends a further page to the timeline.
                ChannelBroadcastActivity channelBroadcastActivity = this.activity;
                // Cleared before the staleness check, so even a dropped reply frees the activity
                // to start another load.
                channelBroadcastActivity.loadingMore = false;
                if (this.generation != channelBroadcastActivity.pageIndex) {
                    return;
                }
                // Storing the batch cursor lets the next load-more continue after this page.
                channelBroadcastActivity.cursor = batch.cursor;
                ViewUtils.renderCohostTimeline(
                        (ViewGroup) channelBroadcastActivity.toolbar.findViewById(R.id.cohostList), batch.items);
                ViewUtils.bindMessageAction(channelBroadcastActivity.toolbar, 1);
                // Step 8 is posted to the scroll view's queue, so it runs after this update
                // returns rather than inline.
                channelBroadcastActivity.messageScrollView.post(new TaskRunnable(8, channelBroadcastActivity));
                return;
            }
            default: {
                // Replaces the timeline with the first page.
                ChannelBroadcastActivity channelBroadcastActivity = this.activity;
                channelBroadcastActivity.loadingFirstPage = false;
                // The badge is reset even when the reply turns out to be stale.
                ViewUtils.bindBadgeCount(channelBroadcastActivity.toolbar, null);
                if (this.generation != channelBroadcastActivity.pageIndex) {
                    return;
                }
                // A fresh first page resets paging: nearBottom becomes true and reachedEnd becomes
                // false.
                channelBroadcastActivity.nearBottom = true;
                channelBroadcastActivity.reachedEnd = false;
                String cursor = batch.cursor;
                ChannelInfo2 page = batch.page;
                channelBroadcastActivity.cursor = cursor;
                View panel = channelBroadcastActivity.toolbar;
                Instant now = Instant.now();
                Context context = panel.getContext();
                List items = batch.items;
                // The mode badge shows only when a page exists and is in co-host mode; a null page
                // hides it.
                boolean cohostMode = page != null && page.cohostMode;
                panel.findViewById(R.id.cohostModeBadge).setVisibility(cohostMode ? View.VISIBLE : View.GONE);
                TextView timelineMeta = (TextView) panel.findViewById(R.id.cohostMeta);
                if (page == null) {
                    timelineMeta.setText("");
                } else {
                    // The page time is formatted relative to now and wrapped in one of two string
                    // resources, chosen by whether status is exactly "live". A trimmed, non-blank
                    // title is then combined with that text through a third resource.
                    String formatTimestamp = LiveHelpers.formatTimestamp(context, page.time, now, false);
                    boolean notLive = !"live".equals(page.status);
                    String metaText = context.getString(notLive ? 2131886782 : 2131886783, formatTimestamp);
                    String title = page.title == null ? "" : page.title.trim();
                    if (!title.isEmpty()) {
                        metaText = context.getString(2131886785, title, metaText);
                    }
                    timelineMeta.setText(metaText);
                }
                ViewGroup cohostList = (ViewGroup) panel.findViewById(R.id.cohostList);
                int cohostStateTitle;
                int cohostStateText;
                cohostList.removeAllViews();
                // An empty page chooses a state message. With no more pages it uses one pair of
                // strings. With more pages it uses a second pair if the page is live and a third
                // otherwise. A non-empty page uses 0 to mean no state.
                if (items.isEmpty()) {
                    if (!batch.hasMore) {
                        cohostStateTitle = 2131886787;
                        cohostStateText = 2131886786;
                    } else if (page != null && "live".equals(page.status)) {
                        cohostStateTitle = 2131886792;
                        cohostStateText = 2131886791;
                    } else {
                        cohostStateTitle = 2131886790;
                        cohostStateText = 2131886789;
                    }
                } else {
                    cohostStateTitle = 0;
                    cohostStateText = 0;
                }
                // For example, two items leave both ids at 0, so the list is shown and rendered;
                // an empty last page shows the state card instead. cohostStatePanel always has the
                // opposite visibility to cohostStateCard.
                boolean cohostStateVisible = cohostStateTitle != 0;
                panel.findViewById(R.id.cohostStatePanel).setVisibility(cohostStateVisible ? View.GONE : View.VISIBLE);
                cohostList.setVisibility(cohostStateVisible ? View.GONE : View.VISIBLE);
                panel.findViewById(R.id.cohostStateCard)
                        .setVisibility(cohostStateVisible ? View.VISIBLE : View.GONE);
                if (cohostStateVisible) {
                    ((TextView) panel.findViewById(R.id.cohostStateTitle)).setText(cohostStateTitle);
                    ((TextView) panel.findViewById(R.id.cohostStateText)).setText(cohostStateText);
                } else {
                    ViewUtils.renderCohostTimeline(cohostList, items);
                }
                // Sets the footer action to mode 1 and swaps the spinner back for the refresh
                // text, which ends the refresh indicator for every first page that is not stale.
                ViewUtils.bindMessageAction(panel, 1);
                panel.findViewById(R.id.cohostRefreshText).setVisibility(View.VISIBLE);
                panel.findViewById(R.id.cohostRefreshProgress).setVisibility(View.GONE);
                channelBroadcastActivity.messageScrollView.post(new TaskRunnable(8, channelBroadcastActivity));
                return;
            }
        }
    }

    /**
     * Whatever kind is, only loadingMore is cleared. If the reply is still current, reachedEnd
     * stops further paging and the footer action switches to mode 3.
     */
    @Override
    public void onError(ApiException4 error, String message) {
        ChannelBroadcastActivity channelBroadcastActivity = this.activity;
        channelBroadcastActivity.loadingMore = false;
        if (this.generation != channelBroadcastActivity.pageIndex) {
            return;
        }
        channelBroadcastActivity.reachedEnd = true;
        ViewUtils.bindMessageAction(channelBroadcastActivity.toolbar, 3);
    }
}
