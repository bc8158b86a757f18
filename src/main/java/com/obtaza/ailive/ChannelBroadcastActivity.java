/*
 * Shows a paged list of broadcast messages for the merchant and session given in the intent
 * extras. requestFirstPage starts the list and increments pageIndex. Scrolling calls
 * checkScrollLoadMore, which calls loadNextPage with the stored cursor once the bottom is close.
 * The flags loadingFirstPage, loadingMore, reachedEnd and nearBottom, together with cursor, decide
 * whether another page may be requested.
 */
package com.obtaza.ailive;

import app.live.InsetsUtils;
import app.live.ViewUtils;
import app.live.BaseAssistantActivity;
import app.live.ChannelClickListener;
import app.live.BroadcastLoadCallback;
import app.live.ChannelScrollListener;
import app.live.ChannelBroadcastCallbacks;
import app.live.CallbackAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

public final class ChannelBroadcastActivity extends BaseAssistantActivity {
    private static final int PRELOAD_THRESHOLD_DP = 240;
    public View toolbar;
    public String merchantId = "";
    public String sessionId = "";
    public ScrollView messageScrollView;
    /**
     * Cursor for the next page; while it is null, no further page is requested.
     */
    public String cursor;
    public boolean loadingFirstPage;
    public boolean loadingMore;
    public boolean reachedEnd;
    public boolean nearBottom;
    public int pageIndex;
    public static int DEFAULT_FILTER;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_broadcast);
        InsetsUtils.applyTopInset(this, R.id.channel_broadcast_root);
        toolbar = findViewById(R.id.channel_broadcast_root);
        messageScrollView = findViewById(R.id.scroll_message);

        String intentMerchantId = getIntent().getStringExtra(
                "com.obtaza.ailive.extra.CHANNEL_BROADCAST_MERCHANT_ID");
        // A missing extra becomes an empty string and a present one is trimmed, so neither id is
        // ever null.
        merchantId = intentMerchantId == null ? "" : intentMerchantId.trim();
        String intentSessionId = getIntent().getStringExtra(
                "com.obtaza.ailive.extra.CHANNEL_BROADCAST_SESSION_ID");
        sessionId = intentSessionId == null ? "" : intentSessionId.trim();

        findViewById(R.id.btn_broadcast_back).setOnClickListener(new ChannelClickListener(this, 0));
        findViewById(R.id.btn_plus).setOnClickListener(new ChannelClickListener(this, 1));
        findViewById(R.id.btn_11).setOnClickListener(new ChannelClickListener(this, 2));
        messageScrollView.setOnScrollChangeListener(
                new ChannelScrollListener(this, 0));
        ViewUtils.attachTouchGuard(
                messageScrollView,
                new ChannelBroadcastCallbacks(this),
                new ChannelBroadcastCallbacks(this));
        requestFirstPage();
    }

    public final void requestFirstPage() {
        // While a first-page load is flagged, repeat calls return at once; a new request takes the
        // next pageIndex and clears loadingMore.
        if (loadingFirstPage) return;
        loadingFirstPage = true;
        int currentPage = ++pageIndex;
        loadingMore = false;
        runInBackground(
                new ChannelBroadcastCallbacks(this),
                new BroadcastLoadCallback(this, currentPage, 2),
                new ChannelBroadcastCallbacks(this),
                true);
    }

    public final void loadNextPage() {
        String pageCursor = cursor;
        // A missing cursor or a next-page load already running stops the call; otherwise
        // reachedEnd is reset for this attempt.
        if (pageCursor == null || loadingMore) return;
        loadingMore = true;
        reachedEnd = false;
        // A next-page load keeps the current pageIndex instead of incrementing it, so it carries
        // the same page number as the first-page request it extends.
        int currentPage = pageIndex;
        ViewUtils.bindMessageAction(toolbar, 2);
        runInBackground(
                new CallbackAdapter(this, 3, pageCursor),
                new BroadcastLoadCallback(this, currentPage, 0),
                new BroadcastLoadCallback(this, currentPage, 1),
                true);
    }

    // Loads the next page once the content bottom is within the preload threshold.
    public final void checkScrollLoadMore() {
        if (!nearBottom || loadingFirstPage || loadingMore || reachedEnd || cursor == null) {
            return;
        }
        View content = messageScrollView.getChildAt(0);
        if (content == null) return;
        // Example: at density 2.0 the 240 dp threshold is 480 px, and a content bottom of 3000
        // with scrollY 2100 and height 500 gives a distance of 400, which is within 480, so the
        // next page loads.
        int thresholdPx = Math.round(PRELOAD_THRESHOLD_DP
                * getResources().getDisplayMetrics().density);
        int distanceToBottom = content.getBottom()
                - (messageScrollView.getScrollY() + messageScrollView.getHeight());
        if (distanceToBottom <= thresholdPx) loadNextPage();
    }

}
