/*
 * Shows and edits a per-platform list of entries held in a ChannelSelection, which is loaded in
 * the background on a single-thread executor. onCreate reads the merchant credential and the
 * backend URL, builds the fetcher, wires the buttons, then calls bindContent and loadIgnoreList.
 * bindContent redraws the whole screen from the shared fields selection, platform, loading,
 * tokenMissing and selectedId, so any change to those fields needs a bindContent call after it.
 * Two bottom sheets are tracked in addDialog and pickDialog: one takes typed input, the other
 * lists candidate items drawn by renderList and filtered by a typed query. onDestroy bumps
 * requestId, dismisses both sheets and shuts down the executor and the HTTP client.
 */
package com.obtaza.ailive;

import app.live.ActivityHelper;

import app.dispatch.DispatchRunnable;
import app.dispatch.ImportResultTask;

import app.live.ActionClickListener4;
import app.live.CancelableDialog;
import app.live.ChannelSelection;
import app.live.CommercialCredentialStore;
import app.live.DateFormats;
import app.live.DialogClickListener;
import app.live.HttpClientFactory;
import app.live.IgnoreListClickListener;
import app.live.IgnoreListClickListener2;
import app.live.IgnoreListDismissListener;
import app.live.IgnoreListLoader;
import app.live.IgnoreListTask2;
import app.live.InsetsUtils;
import app.live.LabelSet;
import app.live.LiveHelpers;
import app.live.Platform;
import app.live.PlaybackTask3;
import app.live.RequestBuilder;
import app.live.RetryingFetcher;
import app.live.RunOnChangeWatcher;
import app.live.RuntimeStore;
import app.live.StateSnapshot;
import app.live.UpdateInfo;
import app.live.ViewUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class IgnoreListActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_FILTER = 0;

    public String backendUrl = "";
    public String merchantId = "";
    public Platform platform = Platform.DOUYIN;
    public String openAccount = "";
    public String selectedId = "";
    /**
     * Stays null until a load delivers data; while it is null, bindContent shows the unavailable
     * panel and both sheet methods return without opening anything.
     */
    public ChannelSelection selection;
    public OkHttpClient httpClient;
    public RetryingFetcher fetcher;
    public ExecutorService executor;
    /**
     * The tokenMissing message and the add button appear only while loading is false, so a pending
     * load always shows the other text.
     */
    public boolean loading;
    public boolean tokenMissing;
    /**
     * Starts at 0, so the first load uses id 1; it is raised by each load and again by onDestroy.
     */
    public int requestId;
    public CancelableDialog addDialog;
    public CancelableDialog pickDialog;
    /**
     * These three fields belong to the open pick sheet; a null pickState makes renderList draw its
     * placeholder with no rows.
     */
    public View pickView;
    public Platform pickPlatform;
    public StateSnapshot pickState;
    public boolean attached;
    public boolean paused;
    /** An add or pick write is in flight. */
    public boolean busy;
    /** The ignore-own-account toggle is being saved. */
    public boolean policyUpdating;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558442);
        InsetsUtils.applyActivityInsets(this, 2131362957, 2131362944);
        CommercialCredentialStore credentials = new CommercialCredentialStore(this);
        RequestBuilder credential = credentials.getMerchant();
        // An unready credential leaves the merchant id empty, and loadIgnoreList then shows the
        // token-missing state without sending a request.
        merchantId = credential.isReady() ? (String) credential.method : "";
        // A non-blank URL extra wins after trimming; otherwise the stored backend config text is
        // resolved to a base URL.
        String requestedUrl = getIntent().getStringExtra("com.obtaza.ailive.extra.IGNORE_LIST_BACKEND_URL");
        backendUrl = requestedUrl != null && !requestedUrl.trim().isEmpty()
                ? requestedUrl.trim()
                : LiveHelpers.resolveBackendBaseUrl(this, new RuntimeStore(this).readBackendConfig().text);
        httpClient = HttpClientFactory.defaultClient;
        // The fetcher captures backendUrl and merchantId as they are now, so both must be assigned
        // before this line.
        fetcher = new RetryingFetcher(this, credentials, httpClient, backendUrl, merchantId);
        executor = Executors.newSingleThreadExecutor();
        platform = Platform.fromCode(getIntent().getStringExtra("com.obtaza.ailive.extra.IGNORE_LIST_PLATFORM"));
        String requestedOpen = getIntent().getStringExtra("com.obtaza.ailive.extra.IGNORE_LIST_OPEN");
        // The open extra counts only on a fresh start; after recreation savedInstanceState is
        // non-null, so openAccount stays empty and a restore does not act on it again.
        openAccount = savedInstanceState == null && requestedOpen != null ? requestedOpen : "";
        findViewById(2131362937).setOnClickListener(new IgnoreListClickListener(this, 0));
        findViewById(2131362954).setOnClickListener(new IgnoreListClickListener(this, 2));
        findViewById(2131362953).setOnClickListener(new IgnoreListClickListener(this, 3));
        findViewById(2131362949).setOnClickListener(new IgnoreListClickListener(this, 4));
        findViewById(2131362956).setOnClickListener(new IgnoreListClickListener(this, 5));
        findViewById(2131362952).setOnClickListener(new IgnoreListClickListener(this, 6));
        findViewById(2131362946).setOnClickListener(new IgnoreListClickListener(this, 7));
        // Draws the defaults (no selection) first; loadIgnoreList then sets loading or
        // tokenMissing and redraws.
        bindContent();
        loadIgnoreList();
    }

    @Override
    public final void onDestroy() {
        // After this increment, the id held by any task still running no longer equals requestId.
        requestId++;
        if (pickDialog != null && pickDialog.isShowing()) pickDialog.dismiss();
        if (addDialog != null && addDialog.isShowing()) addDialog.dismiss();
        // shutdownNow interrupts a running task; later execute calls throw
        // RejectedExecutionException, which loadIgnoreList and showPickDialog swallow.
        if (executor != null) executor.shutdownNow();
        ActivityHelper.shutdownClient(httpClient);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the foreground: when the fetcher is no longer valid, the cached
        // selection is cleared and the activity finishes.
        if (fetcher != null && !fetcher.isStillValid()) {
            selection = null;
            finish();
        }
    }

    /**
     * With no merchant id, only the token-missing flag is set and no request is made. Otherwise each
     * call takes a new request id, so ids from earlier loads become stale. If the executor has
     * been shut down, the task is dropped silently and loading stays true.
     */
    public final void loadIgnoreList() {
        if (merchantId.isEmpty()) {
            tokenMissing = true;
            bindContent();
            return;
        }
        // Loading is set and drawn before the task is queued, so the screen shows the loading text
        // while selection is still null.
        loading = true;
        tokenMissing = false;
        bindContent();
        int id = ++requestId;
        try {
            executor.execute(new ImportResultTask(this, id, 2));
        } catch (RejectedExecutionException ignored) {
        }
    }

    public final void showAddDialog() {
        // Returns before data arrives, or while an add sheet is still referenced.
        if (selection == null || addDialog != null) return;
        Platform targetPlatform = platform == null ? Platform.DOUYIN : platform;
        List<LabelSet> items = selection.itemsByPlatform.get(targetPlatform);
        // A missing list counts as zero entries. With maxCount 20 and 20 entries, the toast shows
        // and no sheet opens; with 19, the sheet opens.
        if ((items == null ? Collections.<LabelSet>emptyList() : items).size() >= selection.maxCount) {
            showToast(getString(2131886958, selection.maxCount));
            return;
        }
        View view = LayoutInflater.from(this).inflate(2131558609, null, false);
        EditText input = view.findViewById(2131362963);
        TextView confirm = view.findViewById(2131362965);
        input.addTextChangedListener(new RunOnChangeWatcher(2, new DispatchRunnable(confirm, 18, input)));
        CancelableDialog dialog = ViewUtils.createBottomSheet(this, view);
        dialog.setCancelable(true);
        // The platform is captured now, so the confirm listener keeps the platform that was active
        // when the sheet opened, even if the tab changes later.
        Platform activePlatform = platform;
        confirm.setOnClickListener(new DialogClickListener(this, input, activePlatform, dialog, 2));
        dialog.setOnDismissListener(new IgnoreListDismissListener(this, dialog, 0));
        // Stored before show, so a second tap hits the guard above instead of stacking sheets.
        addDialog = dialog;
        dialog.show();
        input.requestFocus();
    }

    public final void showPickDialog() {
        if (selection == null) return;
        // Same guards as showAddDialog: no data, or a pick sheet already held, means nothing
        // opens.
        if (pickDialog != null) return;
        Platform targetPlatform = platform == null ? Platform.DOUYIN : platform;
        List<LabelSet> items = selection.itemsByPlatform.get(targetPlatform);
        if ((items == null ? Collections.<LabelSet>emptyList() : items).size() >= selection.maxCount) {
            showToast(getString(2131886958, selection.maxCount));
            return;
        }
        pickView = LayoutInflater.from(this).inflate(2131558610, null, false);
        // The platform is snapshotted for this sheet. Because pickState starts null and the loader
        // is null, the first draw shows only placeholder texts and no rows.
        pickPlatform = platform;
        pickState = null;
        renderList(pickView, null, "", System.currentTimeMillis(), null);
        EditText kindInput = pickView.findViewById(2131362970);
        kindInput.addTextChangedListener(new RunOnChangeWatcher(2, new IgnoreListTask2(this, 1)));
        CancelableDialog dialog = ViewUtils.createBottomSheet(this, pickView);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new IgnoreListDismissListener(this, dialog, 1));
        pickDialog = dialog;
        dialog.show();
        // The task gets the snapshotted platform and this dialog instance; if the executor has
        // been shut down, the task is dropped and the sheet keeps its placeholder.
        Platform query = pickPlatform;
        try {
            executor.execute(new PlaybackTask3(this, query, dialog, 24));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Redraws the pick sheet from pickState, the current query text and the current clock, so
     * relative times are recomputed on each call; passing a loader enables the ignore buttons.
     */
    public final void refreshPickList() {
        // Returns when no pick sheet view has been inflated.
        if (pickView == null) return;
        EditText kindInput = pickView.findViewById(2131362970);
        renderList(pickView, pickState, kindInput.getText().toString(), System.currentTimeMillis(), new IgnoreListLoader(this));
    }

    public final void bindContent() {
        View root = findViewById(2131362957);
        // Each field is read once into a local, and every row is rebuilt from those values on each
        // call.
        ChannelSelection current = selection;
        Platform currentPlatform = platform;
        boolean currentLoading = loading;
        boolean currentTokenMissing = tokenMissing;
        String currentSelectedId = selectedId;
        Context context = root.getContext();
        // The two platform tabs are mutually exclusive: exactly one of them is selected.
        root.findViewById(2131362954).setSelected(!currentPlatform.isWechatChannels());
        root.findViewById(2131362953).setSelected(currentPlatform.isWechatChannels());
        // With no selection yet, the toggle shows as checked, but its row is disabled.
        boolean toggleChecked = current == null || current.enabled;
        SwitchCompat toggle = root.findViewById(2131362950);
        toggle.setChecked(toggleChecked);
        View toggleRow = root.findViewById(2131362949);
        toggleRow.setSelected(toggleChecked);
        toggleRow.setContentDescription(root.getContext().getString(2131886963));
        root.findViewById(2131362949).setEnabled(current != null);
        View listPanel = root.findViewById(2131362941);
        TextView count = root.findViewById(2131362945);
        var listContainer = (LinearLayout) root.findViewById(2131362958);
        View empty = root.findViewById(2131362943);
        View unavailable = root.findViewById(2131362961);
        TextView unavailableText = root.findViewById(2131362960);
        View addButton = root.findViewById(2131362956);
        // Rows are cleared first, so repeated calls never duplicate them.
        listContainer.removeAllViews();
        if (current == null) {
            listPanel.setVisibility(8);
            empty.setVisibility(8);
            unavailable.setVisibility(0);
            // Token missing and not loading gives the first text and shows the add button. Any
            // other state without data, including a load in progress, gives the second text and
            // hides the button.
            unavailableText.setText(currentTokenMissing && !currentLoading ? 2131886959 : 2131886960);
            addButton.setVisibility(currentTokenMissing && !currentLoading ? 0 : 8);
            // Without data, both list buttons are disabled.
            root.findViewById(2131362952).setEnabled(false);
            root.findViewById(2131362946).setEnabled(false);
        } else {
            EnumMap<Platform, List<LabelSet>> itemsByPlatform = current.itemsByPlatform;
            unavailable.setVisibility(8);
            List<LabelSet> platformItems = itemsByPlatform.get(currentPlatform);
            if (platformItems == null) platformItems = Collections.emptyList();
            listPanel.setVisibility(0);
            count.setText(context.getString(2131886957, platformItems.size()));
            empty.setVisibility(platformItems.isEmpty() ? 0 : 8);
            listContainer.setVisibility(platformItems.isEmpty() ? 8 : 0);
            LayoutInflater inflater = LayoutInflater.from(context);
            // A divider goes before every row except the first, so 3 entries produce 2 dividers.
            for (int i = 0; i < platformItems.size(); i++) {
                LabelSet item = platformItems.get(i);
                if (i > 0) {
                    View divider = new View(context);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            context.getResources().getDimensionPixelSize(2131166781)
                    ));
                    divider.setBackgroundResource(2131100579);
                    listContainer.addView(divider);
                }
                View row = inflater.inflate(2131558519, listContainer, false);
                String id = item.firstText;
                String source = item.thirdText;
                String name = item.secondText;
                boolean selected = id.equals(currentSelectedId);
                Context rowContext = row.getContext();
                ((TextView) row.findViewById(2131362935)).setText(name);
                TextView time = row.findViewById(2131362934);
                ZoneId zone = DateFormats.SHANGHAI_ZONE;
                String createdAt = item.fourthText;
                Instant instant;
                // A blank createdAt, or one that is not an ISO-8601 instant, leaves instant null,
                // and then absoluteTime is empty.
                if (!createdAt.trim().isEmpty()) {
                    try {
                        instant = Instant.parse(createdAt.trim());
                    } catch (DateTimeParseException e) {
                        instant = null;
                    }
                } else {
                    instant = null;
                }
                String absoluteTime = instant == null ? "" : DateFormats.MONTH_DAY_FORMAT.format(instant.atZone(zone));
                // One of four texts, chosen by whether source equals "picked" and whether a date
                // is known; the dated texts receive the month-day string.
                time.setText(absoluteTime.isEmpty()
                        ? rowContext.getString("picked".equals(source) ? 2131886971 : 2131886969)
                        : rowContext.getString("picked".equals(source) ? 2131886970 : 2131886968, absoluteTime));
                ((TextView) row.findViewById(2131362931)).setText(rowContext.getString(2131886953, name));
                // Exactly one of these two views is visible, depending on whether the row's id
                // equals selectedId.
                row.findViewById(2131362936).setVisibility(selected ? 8 : 0);
                row.findViewById(2131362929).setVisibility(selected ? 0 : 8);
                // The loop below reads this tag back to find the entry behind each row.
                row.setTag(item);
                listContainer.addView(row);
            }
            List<LabelSet> currentItems = current.itemsByPlatform.get(currentPlatform);
            // Both buttons are enabled only below maxCount, which is the same limit the two sheet
            // methods check.
            boolean canAdd = (currentItems == null ? Collections.<LabelSet>emptyList() : currentItems).size() < current.maxCount;
            root.findViewById(2131362952).setEnabled(canAdd);
            root.findViewById(2131362946).setEnabled(canAdd);
        }
        // Attach row actions to every bound entry.
        LinearLayout rows = findViewById(2131362958);
        // Only children tagged with a LabelSet get listeners, so the untagged dividers are
        // skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            Object tag = row.getTag();
            if (tag instanceof LabelSet) {
                LabelSet item = (LabelSet) tag;
                row.findViewById(2131362933).setOnClickListener(new IgnoreListClickListener2(this, item, 0));
                row.findViewById(2131362930).setOnClickListener(new IgnoreListClickListener(this, 1));
                row.findViewById(2131362932).setOnClickListener(new IgnoreListClickListener2(this, item, 1));
            }
        }
    }

    /**
     * Static, so it can draw into any inflated pick view. A null loader disables every ignore
     * button and attaches no click handler.
     */
    public static void renderList(View root, StateSnapshot current, String query, long nowMs,
                                  final IgnoreListLoader loader) {
        Context context = root.getContext();
        TextView meta = root.findViewById(2131362974);
        TextView empty = root.findViewById(2131362973);
        var rows = (LinearLayout) root.findViewById(2131362968);
        rows.removeAllViews();
        // A null snapshot means nothing has arrived yet: the placeholder texts show and no rows
        // are added.
        if (current == null) {
            meta.setText(2131886990);
            empty.setVisibility(0);
            empty.setText(2131886987);
            return;
        }
        List<UpdateInfo> items = current.items;
        meta.setText(current.active ? 2131886990 : 2131886989);
        // The query and each kind go through the same normalizeKey, and an item is kept when its
        // normalized kind contains the normalized query; an empty query keeps every item.
        String normalizedQuery = LiveHelpers.normalizeKey(query == null ? "" : query);
        LayoutInflater inflater = LayoutInflater.from(context);
        int visible = 0;
        for (final UpdateInfo item : items) {
            if (!normalizedQuery.isEmpty() && !LiveHelpers.normalizeKey(item.kind).contains(normalizedQuery)) continue;
            View row = inflater.inflate(2131558520, rows, false);
            TextView name = row.findViewById(2131362978);
            boolean ignored = item.mandatory;
            name.setText(item.kind);
            TextView time = row.findViewById(2131362977);
            Context rowContext = row.getContext();
            ZoneId zone = DateFormats.SHANGHAI_ZONE;
            String occurredAt = item.label;
            String sample = item.sha256;
            Instant instant;
            if (!occurredAt.trim().isEmpty()) {
                try {
                    instant = Instant.parse(occurredAt.trim());
                } catch (DateTimeParseException e) {
                    instant = null;
                }
            } else {
                instant = null;
            }
            // Relative time within a day, otherwise an absolute date.
            String relativeTime;
            if (instant == null) {
                relativeTime = rowContext.getString(2131886998);
            } else {
                // Clamped at zero, so a future timestamp reads as just now. For example, 125000 ms
                // ago gives 125 s, shown as 2 minutes; 7200000 ms gives 7200 s, shown as 2 hours.
                long seconds = Math.max(0L, (nowMs - instant.toEpochMilli()) / 1000L);
                if (seconds < 60L) {
                    relativeTime = rowContext.getString(2131886998);
                } else if (seconds < 3600L) {
                    relativeTime = rowContext.getString(2131886999, (int) (seconds / 60L));
                } else if (seconds < 86400L) {
                    relativeTime = rowContext.getString(2131886997, (int) (seconds / 3600L));
                } else {
                    relativeTime = DateFormats.MONTH_DAY_FORMAT.format(instant.atZone(zone));
                }
            }
            String originalKind = item.downloadUrl;
            String ruleText;
            // The sentence depends on the downloadUrl value. "member" and "enter" share one
            // sentence, "comment" includes the sha256 text when it is non-empty, and any other
            // value uses the default.
            switch (originalKind) {
                case "follow" -> ruleText = rowContext.getString(2131886984, relativeTime);
                case "member", "enter" -> ruleText = rowContext.getString(2131886983, relativeTime);
                case "like" -> ruleText = rowContext.getString(2131886985, relativeTime);
                case "comment" -> ruleText = sample.isEmpty()
                        ? rowContext.getString(2131886982, relativeTime)
                        : rowContext.getString(2131886981, sample, relativeTime);
                default -> ruleText = rowContext.getString(2131886986, relativeTime);
            }
            time.setText(ruleText);
            View ignore = row.findViewById(2131362975);
            View locked = row.findViewById(2131362976);
            // Mandatory items show the locked view in place of the ignore button.
            ignore.setVisibility(ignored ? 8 : 0);
            locked.setVisibility(ignored ? 0 : 8);
            ignore.setEnabled(loader != null);
            if (loader != null) {
                row.findViewById(2131362975).setOnClickListener(new ActionClickListener4(loader, 16, item));
            }
            rows.addView(row);
            visible++;
        }
        // The empty text shows when there are no items at all, or when the query filters out every
        // item.
        if (items.isEmpty()) {
            empty.setVisibility(0);
            empty.setText(2131886980);
        } else {
            empty.setVisibility(visible == 0 ? 0 : 8);
            empty.setText(2131886980);
        }
    }

    public final void showToast(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * A null platform falls back to the default. The open extra and the URL extra are added only
     * when non-empty (the URL trimmed), so onCreate's fallbacks apply otherwise.
     */
    public static Intent createIntent(Context context, Platform initialPlatform, String initialScreen, String backendUrl) {
        Platform value = initialPlatform == null ? Platform.DOUYIN : initialPlatform;
        Intent intent = new Intent(context, IgnoreListActivity.class)
                .putExtra("com.obtaza.ailive.extra.IGNORE_LIST_PLATFORM", value.code);
        if (initialScreen != null && !initialScreen.isEmpty()) {
            intent.putExtra("com.obtaza.ailive.extra.IGNORE_LIST_OPEN", initialScreen);
        }
        if (backendUrl != null && !backendUrl.trim().isEmpty()) {
            intent.putExtra("com.obtaza.ailive.extra.IGNORE_LIST_BACKEND_URL", backendUrl.trim());
        }
        return intent;
    }

    /** Opened to pick while the platform's list is still empty. */
    public final void showEmptyHint() {
        showToast(getString(R.string.ignore_list_empty_hint));
    }

    public final void runOnMainThread(Runnable r) {
        runOnUiThread(new DispatchRunnable(this, 19, r));
    }
}
