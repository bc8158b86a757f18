/*
 * Shows a statistics report of live sessions for one of four ranges ("today", "7d", "month",
 * "all") and keeps the screen in step with cached and freshly fetched data. onCreate sets up the
 * credential store, HTTP client, single-thread executor and cache handle, binds the views, and
 * then calls loadStats. loadStats shows any cached JSON at once and queues a background fetch, or
 * posts a UI task when syncing is impossible. showStats fills the summary, replaces the session
 * list, and stores the next-page token that requestFullHistory and updateFooter read. The
 * requestGeneration counter is handed to each queued task so results can be matched to the load
 * that started them.
 */
package com.obtaza.ailive;

import app.live.ActivityHelper;

import app.common.ItemFactory;

import app.live.HttpClientFactory;
import app.live.InsetsUtils;
import app.live.CommercialCredentialStore;
import app.live.RequestBuilder;
import app.live.MessageText;
import app.live.CalendarFactory;
import app.live.RuntimeStore;
import app.live.DraftRecoveryStore;
import app.live.ActionRunnable;
import auth.ErrorCodes;
import app.live.StatsClickListener;
import app.live.StatsSessionAdapter;
import app.live.StatsReportTask;
import app.live.DispatchTask;
import app.live.BackgroundTask2;
import app.live.LiveHelpers;
import app.live.TabStyles;
import app.live.LoadingController;
import app.live.SessionRecord;
import app.live.AccessRecord;
import app.live.LiveSessionApi;
import app.live.DistributorInfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatsReportActivity extends AppCompatActivity {
    public static final int NO_FLAGS = 0;
    public ExecutorService executor;
    public DraftRecoveryStore statsDatabase;

    public MessageText statsQuery;

    /**
     * Despite its name, this holds the backend base URL resolved in onCreate; canSync refuses
     * while it is empty.
     */
    public String accountId = "";
    /**
     * Only "7d", "month" and "all" get their own label in showStats; any other value is shown as
     * today. An intent extra replaces the default only when LiveSessionApi.isValidRange accepts
     * it.
     */
    public String rangeKey = "today";
    /**
     * loadStats and onDestroy each add one; requestFullHistory captures the value without changing
     * it.
     */
    public int requestGeneration;

    public TextView todayButton;
    public TextView sevenDayButton;
    public TextView monthButton;
    public TextView allButton;
    public ScrollView scrollView;
    public View emptyView;
    public TextView rangeLabel;
    public View statsContainer;
    public View statsDivider;
    public View loadingContainer;
    public TextView unusedLabel;
    public TextView durationText;
    public TextView sessionCountText;
    public TextView averageText;
    public TextView totalText;
    public LinearLayout sessionListLayout;
    public TextView footerText;
    public LoadingController loadingIndicator;
    /**
     * Owned copy of the last list passed to showStats; its emptiness alone decides whether the
     * footer is shown.
     */
    public final ArrayList sessions = new ArrayList<>();


    /**
     * Touches views, so it must run on the UI thread. An empty list shows the empty view and hides
     * the summary header and divider, while the summary texts are still written.
     */
    public final void showStats(AccessRecord stats, List list, String nextToken) {
        if (loadingIndicator != null) {
            loadingIndicator.hide();
        }
        loadingContainer.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        rangeLabel.setText(
                "7d".equals(rangeKey) ? R.string.stats_range_7d
                        : "month".equals(rangeKey) ? R.string.stats_range_month
                        : "all".equals(rangeKey) ? R.string.stats_range_all
                        : R.string.stats_range_today);
        int visibility = list.isEmpty() ? View.GONE : View.VISIBLE;
        statsContainer.setVisibility(visibility);
        statsDivider.setVisibility(visibility);
        // A negative openSeconds means no value, so the unavailable string is shown instead of a
        // formatted time.
        durationText.setText(stats.openSeconds >= 0 ? LiveHelpers.formatHms(stats.openSeconds) : getString(R.string.stats_value_unavailable));
        sessionCountText.setText(String.valueOf(stats.sessionCount));
        averageText.setText(stats.interactionCount == null ? "\u2014" : String.valueOf(stats.interactionCount));
        totalText.setText(LiveHelpers.formatHms(stats.durationSeconds));
        currentStats = stats;
        // Elements are copied into the field, so the caller's list reference is not kept.
        sessions.clear();
        sessions.addAll(list);
        renderSessionList(sessions);
        // A null or blank token means the "all" range has no further page; clearing
        // fullHistoryLoading lets the footer leave its loading text.
        pendingPageToken = nextToken;
        fullHistoryLoading = false;
        updateFooter();
    }

    public RequestBuilder session;
    public AccessRecord currentStats;
    public String pendingPageToken;
    public boolean fullHistoryLoading;
    public LiveSessionApi statsParser;
    public OkHttpClient dbHandle;
    public CommercialCredentialStore accountManager;

    /**
     * Order matters: session comes from accountManager, and statsQuery needs accountId and
     * session, so both are set first. Views are bound before loadStats, which styles the tabs and
     * may call showStats from cache.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_report);
        InsetsUtils.applyTopInset(this, R.id.stats_top_bar);
        accountManager = new CommercialCredentialStore(this);
        session = accountManager.getMerchant();
        accountId = LiveHelpers.resolveBackendBaseUrl(this, new RuntimeStore(this).readBackendConfig().text);
        dbHandle = HttpClientFactory.defaultClient;
        statsParser = new LiveSessionApi(dbHandle);
        // A single thread runs queued fetches one at a time, in the order submitted.
        executor = Executors.newSingleThreadExecutor();
        statsDatabase = DraftRecoveryStore.getInstance(this);
        // Scopes cache reads and evictions in loadStats to this backend, user and merchant.
        statsQuery = new MessageText(this.accountId, this.accountManager.getUsername(), (String) this.session.method);
        String requestedRange = getIntent().getStringExtra("com.obtaza.ailive.extra.STATS_RANGE");
        if (LiveSessionApi.isValidRange(requestedRange)) {
            this.rangeKey = requestedRange;
        }
        
        todayButton = findViewById(R.id.stats_range_today);
        sevenDayButton = findViewById(R.id.stats_range_7d);
        monthButton = findViewById(R.id.stats_range_month);
        allButton = findViewById(R.id.stats_range_all);
        scrollView = findViewById(R.id.stats_scroll);
        
        emptyView = findViewById(R.id.stats_empty);
        rangeLabel = findViewById(R.id.stats_range_label);
        statsContainer = findViewById(R.id.stats_hero_header);
        statsDivider = findViewById(R.id.stats_header_divider);
        loadingContainer = findViewById(R.id.stats_loading);
        unusedLabel = findViewById(R.id.stats_loading_text);
        durationText = findViewById(R.id.stats_duration_value);
        sessionCountText = findViewById(R.id.stats_session_count_value);
        averageText = findViewById(R.id.stats_average_value);
        totalText = findViewById(R.id.stats_start_time_label);
        sessionListLayout = findViewById(R.id.stats_sessions_container);
        footerText = findViewById(R.id.stats_footer_hint);
        loadingIndicator = LoadingController.create(this, findViewById(R.id.stats_page_state), 0, true);
        // Each control gets its own integer code, 0 to 7, on its StatsClickListener.
        findViewById(R.id.stats_back_button).setOnClickListener(new StatsClickListener(this, 0));
        findViewById(R.id.stats_refresh_button).setOnClickListener(new StatsClickListener(this, 1));
        findViewById(R.id.stats_error_retry).setOnClickListener(new StatsClickListener(this, 2));
        footerText.setOnClickListener(new StatsClickListener(this, 3));
        todayButton.setOnClickListener(new StatsClickListener(this, 4));
        sevenDayButton.setOnClickListener(new StatsClickListener(this, 5));
        monthButton.setOnClickListener(new StatsClickListener(this, 6));
        allButton.setOnClickListener(new StatsClickListener(this, 7));
        loadStats(rangeKey);
    }

    @Override public final void onDestroy() {
        // Invalidates results of requests still in flight
        requestGeneration++;
        // After shutdownNow, loadStats and requestFullHistory return early because they check
        // isShutdown.
        if (executor != null) executor.shutdownNow();
        ActivityHelper.shutdownClient(dbHandle);
        super.onDestroy();
    }



    /**
     * Builds day groups from the sessions in list order; only consecutive sessions that share a
     * day are merged. For example, days A, A, B, A give three groups: A, B, A. A null or empty
     * list yields no entries.
     */
    public final void renderSessionList(ArrayList list) {
        LayoutInflater inflater = LayoutInflater.from(this);
        long now = System.currentTimeMillis();
        ZoneId zoneId = CalendarFactory.shanghaiZone;
        ArrayList entries = new ArrayList();
        if (list != null && !list.isEmpty()) {
            // Group consecutive sessions by their local start day
            java.time.LocalDate today = Instant.ofEpochMilli(now).atZone(zoneId).toLocalDate();
            java.time.LocalDate currentDay = null;
            String currentDayKey = null;
            ArrayList items = new ArrayList();
            long dayTotal = 0L;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                SessionRecord session = (SessionRecord) it.next();
                java.time.LocalDate day;
                String startedAt = session.startedAt;
                // A blank or unparseable start time gives the key "unknown", so such sessions form
                // their own group.
                if (startedAt.trim().isEmpty()) {
                    day = null;
                } else {
                    try {
                        // Instant.parse needs an ISO-8601 instant with an offset; the local day is
                        // taken in CalendarFactory.shanghaiZone, not the device zone.
                        day = Instant.parse(startedAt.trim()).atZone(zoneId).toLocalDate();
                    } catch (DateTimeParseException ex) {
                        day = null;
                    }
                }
                String key = day == null ? "unknown" : day.toString();
                // When the key changes, the finished group is flushed and the per-day total
                // restarts.
                if (currentDayKey != null && !currentDayKey.equals(key)) {
                    entries.add(CalendarFactory.createEntry(currentDayKey, currentDay, today, dayTotal, items));
                    items = new ArrayList();
                    dayTotal = 0L;
                }
                // Negative durations count as zero: sessions of 30 and -5 seconds give a day total
                // of 30.
                dayTotal += Math.max(0L, session.durationSeconds);
                items.add(session);
                currentDay = day;
                currentDayKey = key;
            }
            // Flushes the last group; this is reached only when at least one session was seen, so
            // currentDayKey is set.
            entries.add(CalendarFactory.createEntry(currentDayKey, currentDay, today, dayTotal, items));
        }
        ActivityHelper.syncChildren(sessionListLayout, entries, "stats-session-day", new ItemFactory(21), new StatsSessionAdapter(this, inflater), new StatsSessionAdapter(this, inflater));
    }


    public final boolean canSync() {
        // True only with a ready merchant session, a non-empty token and a resolved backend URL.
        return session != null && session.isReady() && accountManager != null && !accountManager.getToken().isEmpty() && !accountId.isEmpty();
    }

    /**
     * Loads the next page of the "all" range. It keeps the current generation, so a later
     * loadStats or onDestroy makes its result stale.
     */
    public final void requestFullHistory() {
        if (isFinishing() || isDestroyed() || executor == null || executor.isShutdown() || !"all".equals(rangeKey) || pendingPageToken == null || pendingPageToken.trim().isEmpty() || fullHistoryLoading || !canSync()) {
            return;
        }
        int requestToken = requestGeneration;
        String token = pendingPageToken;
        // Set before queuing so the footer shows loading text and repeated taps return early until
        // showStats clears it.
        fullHistoryLoading = true;
        updateFooter();
        executor.execute(new BackgroundTask2(this, (String) session.method, token, ErrorCodes.currentSession(), requestToken, 6));
    }

    /**
     * Cached data, when present, is shown before the network fetch, and the spinner appears only
     * when there is no cache.
     */
    public final void loadStats(String range) {
        if (isFinishing() || isDestroyed() || executor == null || executor.isShutdown()) return;
        rangeKey = range;
        TabStyles.applyTabStyle(todayButton, "today".equals(range));
        TabStyles.applyTabStyle(sevenDayButton, "7d".equals(rangeKey));
        TabStyles.applyTabStyle(monthButton, "month".equals(rangeKey));
        TabStyles.applyTabStyle(allButton, "all".equals(rangeKey));
        boolean usedCache = false;
        if (statsDatabase != null && statsQuery != null) {
            String cacheKey = DraftRecoveryStore.statsReportKey(range);
            DistributorInfo cached = statsDatabase.readCache(statsQuery, cacheKey);
            if (cached != null) {
                try {
                    // The cached entry stores JSON text; the summary and the session page come
                    // from the same payload.
                    JSONObject json = new JSONObject(cached.key);
                    AccessRecord summary = LiveSessionApi.parseStatsSummary(json.toString());
                    DraftRecoveryStore parsed = LiveSessionApi.parseLiveSessions(json.toString());
                    showStats(summary, (List) parsed.primary, (String) parsed.secondary);
                    usedCache = true;
                } catch (JSONException ex) {
                    // A cache entry that is not valid JSON is removed so the next load does not
                    // try it again.
                    statsDatabase.evictEntry(statsQuery, cacheKey);
                }
            }
        }
        if (!usedCache && loadingIndicator != null) {
            loadingIndicator.showLoading();
        }
        // Every call, with or without cache, starts a new generation, so results queued by older
        // calls carry an outdated token.
        int requestToken = requestGeneration + 1;
        requestGeneration = requestToken;
        // When syncing is impossible and a cache entry was shown, the cached view stays and
        // nothing is posted.
        if (!canSync()) {
            if (!usedCache) {
                runOnUiThread(new DispatchTask(this, requestToken, new StatsReportTask(this, 3), 25));
            }
            return;
        }
        // The usedCache flag is passed along so the task knows whether a cached view is already on
        // screen.
        executor.execute(new ActionRunnable(this, (String) session.method, range, ErrorCodes.currentSession(), requestToken, usedCache, 1));
    }

    /**
     * Has three states: hidden with no sessions; loading or load-more only for the "all" range;
     * otherwise the complete text.
     */
    public final void updateFooter() {
        if (sessions.isEmpty()) {
            footerText.setVisibility(View.GONE);
            return;
        }
        footerText.setVisibility(View.VISIBLE);
        boolean allRange = "all".equals(rangeKey);
        if (allRange && fullHistoryLoading) {
            footerText.setText(R.string.stats_items_loading);
            return;
        }
        if (allRange && pendingPageToken != null && !pendingPageToken.trim().isEmpty()) {
            footerText.setText(R.string.stats_items_load_more);
            return;
        }
        footerText.setText(R.string.stats_items_complete);
    }
}
