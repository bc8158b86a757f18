/*
 * Lists channel live sessions in two sections, live and ended, and loads more pages through a
 * cursor as the user scrolls near the bottom. loadFirstPage increments pageNo as a sequence
 * number. loadNextPage reuses the current value, so callbacks can tell which load they belong to.
 * The flags `loaded`, `loading`, `loadingMore` and `ended` decide when more pages may load and
 * which footer state render shows. The footer has three states: hidden, loading, and an end state
 * that is clickable.
 */
package com.obtaza.ailive;

import app.common.ItemFactory;
import app.common.RowCallback;

import app.live.BaseAssistantActivity;
import app.live.ChannelLiveClickListener;
import app.live.ChannelScrollListener;
import app.live.ChannelSessionsCallback;
import app.live.InsetsUtils;
import app.live.LiveHelpers;
import app.live.LiveSessionsCallback;
import app.live.ViewUtils;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChannelLiveSessionsActivity extends BaseAssistantActivity {
    public final ArrayList liveSessions = new ArrayList<>();
    public final ArrayList endedSessions = new ArrayList<>();
    public View rootView;
    public ScrollView scrollView;
    public boolean loaded;
    public boolean loading;
    public boolean loadingMore;
    public boolean ended;
    public int pageNo;
    /**
     * A null cursor means there is no next page, so loadNextPage and maybeLoadMore both return
     * early.
     */
    public String cursor;
    public static int defaultValue;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_live_sessions);
        InsetsUtils.applyTopInset(this, R.id.live_sessions_root);
        rootView = findViewById(R.id.live_sessions_root);
        scrollView = findViewById(R.id.live_sessions_scroll);
        findViewById(R.id.live_sessions_back).setOnClickListener(new ChannelLiveClickListener(this, 0));
        findViewById(R.id.live_sessions_refresh).setOnClickListener(new ChannelLiveClickListener(this, 1));
        findViewById(R.id.live_sessions_status).setOnClickListener(new ChannelLiveClickListener(this, 2));
        scrollView.setOnScrollChangeListener(new ChannelScrollListener(this, 1));
        ViewUtils.attachTouchGuard(scrollView, new LiveSessionsCallback(this), new LiveSessionsCallback(this));
        loadFirstPage();
    }

    public final void loadFirstPage() {
        // Ignored while a first-page load is running. pageNo is bumped so that callbacks from
        // older loads carry an outdated number.
        if (loading) return;
        loading = true;
        loadingMore = false;
        final int seq = ++pageNo;
        ItemFactory task = new ItemFactory(14);
        ChannelSessionsCallback bindFn = new ChannelSessionsCallback(this, seq, 2);
        LiveSessionsCallback errFn = new LiveSessionsCallback(this);
        runInBackground(task, bindFn, errFn, true);
    }

    public final void loadNextPage() {
        final String afterCursor = cursor;
        // Also stops overlapping next-page loads. The footer switches to its loading state before
        // the request starts.
        if (afterCursor == null || loadingMore) return;
        loadingMore = true;
        ended = false;
        // Uses the current pageNo without incrementing it. A later loadFirstPage moves pageNo past
        // this value.
        final int seq = pageNo;
        styleStatus(rootView, 2);
        RowCallback task = new RowCallback(3, afterCursor);
        ChannelSessionsCallback bindFn = new ChannelSessionsCallback(this, seq, 0);
        ChannelSessionsCallback errFn = new ChannelSessionsCallback(this, seq, 1);
        runInBackground(task, bindFn, errFn, true);
    }

    public final void maybeLoadMore() {
        // More pages load only after the first page has loaded, when nothing else is loading, the
        // end hasn't been reached and a cursor exists.
        if (!loaded || loading || loadingMore || ended || cursor == null) return;
        View child = scrollView.getChildAt(0);
        if (child == null) return;
        // Load the next page when within 240dp of the bottom.
        int threshold = Math.round(240f * getResources().getDisplayMetrics().density);
        // For example, at density 2.0 the threshold is 480px. A child bottom of 3000 with scrollY
        // 2200 and height 400 leaves 400px remaining, which triggers a load.
        int remaining = child.getBottom() - (scrollView.getScrollY() + scrollView.getHeight());
        if (remaining <= threshold) {
            loadNextPage();
        }
    }

    public final void render() {
        View root = rootView;
        List<?> live = Collections.unmodifiableList(liveSessions);
        List<?> ended = Collections.unmodifiableList(this.endedSessions);
        Instant now = Instant.now();
        LiveSessionsCallback click = new LiveSessionsCallback(this);

        boolean hasLive = !live.isEmpty();
        boolean hasEnded = !ended.isEmpty();

        root.findViewById(2131362552).setVisibility(hasLive ? View.VISIBLE : View.GONE);
        root.findViewById(2131362550).setVisibility(hasLive ? View.VISIBLE : View.GONE);
        root.findViewById(2131362545).setVisibility(hasEnded ? View.VISIBLE : View.GONE);
        root.findViewById(2131362543).setVisibility(hasEnded ? View.VISIBLE : View.GONE);
        // The empty view shows only when both lists are empty.
        root.findViewById(2131362539).setVisibility(hasLive || hasEnded ? View.GONE : View.VISIBLE);

        LiveHelpers.renderSessionList((ViewGroup) root.findViewById(2131362550), live, now, click);
        LiveHelpers.renderSessionList((ViewGroup) root.findViewById(2131362543), ended, now, click);

        View divider = root.findViewById(2131362545);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
        // The ended section gets a top gap only when a live section sits above it.
        lp.topMargin = hasLive ? root.getResources().getDimensionPixelSize(R.dimen.live_page_section_gap) : 0;
        divider.setLayoutParams(lp);

        // Footer state: 2 while a next page loads, otherwise 1 until the end is reached, and 3
        // after that. This reads the field `ended`, not the local list of the same name.
        int status = loadingMore ? 2 : (!this.ended ? 1 : 3);
        styleStatus(rootView, status);
    }

    /**
     * A null hint hides the label. Any other value is used as a string resource id.
     */
    public final void showPullHint(Integer hint) {
        TextView hintView = rootView.findViewById(R.id.live_sessions_total);
        hintView.setVisibility(hint == null ? View.GONE : View.VISIBLE);
        if (hint != null) {
            hintView.setText(hint.intValue());
        }
    }

    /**
     * State 1 hides the button. State 3 makes it clickable, with its own text and color. Any other
     * state shows it without being clickable.
     */
    public static void styleStatus(View root, int status) {
        TextView button = root.findViewById(R.id.live_sessions_status);
        button.setVisibility(status == 1 ? View.GONE : View.VISIBLE);
        button.setText(status == 3 ? 2131886802 : 2131886803);
        button.setClickable(status == 3);
        button.setTextColor(root.getContext().getColor(status == 3 ? 2131100551 : 2131100577));
    }
}
