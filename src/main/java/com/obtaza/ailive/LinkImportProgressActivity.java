/*
 * Shows the progress of one link import, named by an id passed in the launching Intent, by
 * fetching its state from a backend and redrawing the screen from each snapshot. onCreate reads
 * the base URL and import id, builds the credential store, HTTP client and a single-thread
 * executor, and finishes at once when the id is empty or isReady fails. onResume sets resumed and
 * calls schedulePoll, which queues a LinkImportTask4; startFetch queues a UiUpdateTask2, guarded
 * by busy. renderState turns a SyncSnapshot into an ImportUiState and draws it. It may then open
 * another screen, and it re-posts pollTask every 3 seconds while the model asks for auto refresh.
 */
package com.obtaza.ailive;

import app.util.EnumOrdinals;
import app.live.ActivityHelper;

import actions.ActivityClickAction;
import app.common.RowCallback;

import ui.compat.Offset;

import app.live.ActionClickListener4;
import app.live.DispatchTask2;
import app.live.CommercialCredentialStore;
import app.live.ContactQrCache;
import app.live.HttpClientFactory;
import app.live.ImportProgressClickListener;
import app.live.ImportRepository;
import app.live.ImportItem;
import app.live.ImportUiState;
import app.live.InsetsUtils;
import app.live.LinkImportConfig;
import app.live.LinkImportTask3;
import app.live.LinkImportTask4;
import app.live.LiveHelpers;
import app.live.RequestBuilder;
import app.live.SettingsItem;
import app.live.SyncSnapshot;
import app.live.UiUpdateTask2;
import app.live.ViewState;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LinkImportProgressActivity extends AppCompatActivity {
    /**
     * Normalized in onCreate; while it is empty isReady returns false, so no fetch or poll is ever
     * queued.
     */
    public String backendUrl = "";
    public String importId = "";
    public ImportRepository loader;
    /**
     * Set by startFetch before it queues work; while true, both startFetch and schedulePoll return
     * without doing anything.
     */
    public boolean busy;
    /**
     * Loaded from LinkImportConfig in onCreate; in the "reading" case it decides whether a quick
     * sync Offset can be offered at all.
     */
    public boolean useReady;
    public CommercialCredentialStore store;
    public OkHttpClient dataSource;
    public RequestBuilder session;
    public ImportUiState uiState;
    public ExecutorService executor;
    /**
     * True between onResume and onPause; renderState only opens another screen or re-posts
     * pollTask while this holds.
     */
    public boolean resumed;
    /**
     * Raised by startFetch before each fetch and by onDestroy; schedulePoll passes the current
     * value without raising it, and each task gets the value from the moment it was queued.
     */
    public int generation;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by schedulePoll when it queues a poll; while it stays true, further schedulePoll calls
     * return early.
     */
    public boolean pollScheduled;
    /**
     * One Runnable instance is posted and removed every time, so removeCallbacks(pollTask) cancels
     * any pending delayed poll.
     */
    public final LinkImportTask3 pollTask = new LinkImportTask3(this, 3);
    /** Read by the click listeners before each action; the screen has a single mode. */
    public static final int DEFAULT_MODE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_import_progress);
        InsetsUtils.applyActivityInsets(this, R.id.importProgressRoot, R.id.topBar);
        backendUrl = LiveHelpers.normalizeBaseUrl(getIntent().getStringExtra("linkImportProgressBackendUrl"));
        String ik = getIntent().getStringExtra("linkImportProgressImportId");
        // A missing extra becomes "", and trimming makes a whitespace-only id count as empty,
        // which sends the screen into the finish branch below.
        importId = ik == null ? "" : ik.trim();
        store = new CommercialCredentialStore(this);
        // May be null; isReady checks for that before calling session.isReady().
        session = store.getMerchant();
        dataSource = HttpClientFactory.defaultClient;
        loader = new ImportRepository(dataSource);
        // A single thread runs fetch and poll tasks one at a time, in the order they were queued.
        executor = Executors.newSingleThreadExecutor();
        // The four buttons and the quick sync button share ImportProgressClickListener, each with
        // its own index from 0 to 4.
        findViewById(R.id.btnIrlBack).setOnClickListener(
                new ImportProgressClickListener(this, 0));
        findViewById(R.id.btnIrlHome).setOnClickListener(
                new ImportProgressClickListener(this, 1));
        findViewById(R.id.btnIrlPrimary).setOnClickListener(
                new ImportProgressClickListener(this, 2));
        findViewById(R.id.btnIrlSecondary).setOnClickListener(
                new ImportProgressClickListener(this, 3));
        View panel = findViewById(R.id.irpBusinessQrPanel);
        // The panel or its button may be absent from the layout, so both lookups are null-checked
        // before the listener is attached.
        View qrBtn = panel == null ? null : panel.findViewById(R.id.irpBusinessQrBtn);
        if (qrBtn != null) {
            qrBtn.setOnClickListener(new ActionClickListener4(this, 19, backendUrl));
        }
        findViewById(R.id.irlManualQuickSyncBtn).setOnClickListener(
                new ImportProgressClickListener(this, 4));
        // The step list stays hidden until the first renderState fills it.
        findViewById(R.id.importStepsContainer).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.irlTitle)).setText(R.string.importing_products_title);
        ((TextView) findViewById(R.id.irlMessage)).setText(R.string.importing_products_message);
        // Starts loading the contact QR data for this URL only when the cache has no entry for it
        // yet.
        if (ContactQrCache.findEntry(backendUrl) == null) {
            ContactQrCache.loadAsync(this, backendUrl, null);
        }
        // Listeners and the cache load are already set up at this point, but finishing here skips
        // the config load and background refresh below.
        if (importId.isEmpty() || !isReady()) {
            Toast.makeText(this, R.string.link_import_required, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The stored config is read synchronously so renderState can use useReady right away; the
        // thread below then refreshes it from the backend under the name "link-import-config".
        useReady = LinkImportConfig.load(this, backendUrl).useReady;
        new Thread(new DispatchTask2(this, getApplicationContext(),
                dataSource, backendUrl, 10), "link-import-config").start();
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // Polling starts, or restarts, each time the screen comes to the front.
        schedulePoll();
    }

    @Override public final void onPause() {
        resumed = false;
        // Cancels a pending delayed poll so nothing polls in the background; renderState also
        // skips re-posting while resumed is false.
        mainHandler.removeCallbacks(pollTask);
        super.onPause();
    }

    @Override public final void onDestroy() {
        // Raising generation makes it differ from the value captured by any task that is already
        // queued.
        generation++;
        mainHandler.removeCallbacks(pollTask);
        ActivityHelper.shutdownClient(dataSource);
        if (executor != null) {
            // shutdownNow interrupts running work; setting the field to null makes later
            // startFetch and schedulePoll calls return early.
            executor.shutdownNow();
            executor = null;
        }
        super.onDestroy();
    }

    /**
     * Queues one fetch on the executor; silent and onComplete are passed straight to
     * UiUpdateTask2.
     */
    public final void startFetch(boolean silent, Runnable onComplete) {
        ExecutorService executorService = executor;
        // Only one fetch at a time, never after onDestroy, and only with a ready session, token
        // and URL.
        if (busy || executorService == null || !isReady()) {
            return;
        }
        busy = true;
        // A pending delayed poll is cancelled so it cannot run alongside this fetch, and the
        // buttons are disabled meanwhile.
        mainHandler.removeCallbacks(pollTask);
        setButtonsEnabled(false);
        // Pre-increment: with generation at 4, this task is tagged 5 and the field also becomes 5.
        int requestGeneration = ++generation;
        executorService.execute(new UiUpdateTask2(
                this,
                silent,
                (String) session.method,
                requestGeneration,
                onComplete
        ));
    }

    /**
     * Builds the model for the snapshot's status with LiveHelpers.buildImportModel, stores it in
     * uiState, then draws title, message, step rows, panels and buttons from it.
     */
    public final void renderState(SyncSnapshot state) {
        findViewById(R.id.irlManualPanel).setVisibility(View.GONE);
        int imported = state.countRead();
        String finalLiveSlotId = state.liveSlotId;
        List<SettingsItem> steps = (List<SettingsItem>) state.baseAssetId;
        String reason = state.merchantId;
        ViewState liveScriptState = (ViewState)state.baseAssetHash;
        int failed = state.countFailed();
        String status = state.tenantRole;
        ImportUiState model;
        // status must not be null, because a switch on a null String throws NullPointerException.
        switch (status) {
            // When some items failed, the fallback title gets both counts, for example 8 imported
            // and 2 failed; with no failures the plain done title and message are used.
            case "ready" -> model = failed > 0
                    ? LiveHelpers.buildImportModel(
                    this, state, 2,
                    R.string.import_top_status_done, true,
                    getString(R.string.import_ready_fallback_title, imported, failed),
                    getString(R.string.import_ready_fallback_message), false, 2,
                    false, 1, true)
                    : LiveHelpers.buildImportModel(this,
                    state, 3, R.string.import_top_status_done, true,
                    getString(R.string.import_done_title),
                    getString(R.string.import_done_message), false, 3,
                    false, 3, false);
            case "picking" -> model = LiveHelpers.buildImportModel(this,
                    state, 7, R.string.import_top_status_active, true,
                    getString(R.string.import_picking_title),
                    getString(R.string.import_picking_message), false, 1,
                    false, 2, false);
            // The last int argument depends on whether the snapshot carries a live slot id: 4 with
            // one, 1 without.
            case "consumed" -> model = LiveHelpers.buildImportModel(this,
                    state, 6, R.string.import_top_status_done, false,
                    getString(R.string.import_state_title),
                    getString(R.string.import_state_message), false, 6,
                    false, finalLiveSlotId != null ? 4 : 1, false);
            case "cancelled" -> model = LiveHelpers.buildImportModel(this,
                    state, 5, R.string.import_top_status_done, false,
                    getString(R.string.import_cancelled_title),
                    getString(R.string.import_cancelled_message), false, 5,
                    false, 1, false);
            case "failed" -> {
                // Only steps that were stored as a bare link or skipped have failed
                boolean linkOnly = !"organize_failed".equals(reason);
                // Any failed step whose value is neither "store_link_alone" nor "skipped" means
                // the failure is not link-only.
                if (linkOnly) {
                    for (SettingsItem item : steps) {
                        if ("failed".equals(item.label)
                                && !"store_link_alone".equals(item.value)
                                && !"skipped".equals(item.value)) {
                            linkOnly = false;
                            break;
                        }
                    }
                }
                // A snapshot with no failed items is never treated as link-only. Example: reason
                // "timeout", steps [read, failed/skipped], countFailed 1 gives linkOnly true,
                // argument 5, the timeout title and the generic failed message.
                if (linkOnly && state.countFailed() == 0) {
                    linkOnly = false;
                }
                model = LiveHelpers.buildImportModel(this,
                        state, 4, R.string.import_top_status_done, true,
                        getString("organize_failed".equals(reason)
                                ? R.string.import_failed_organize_title
                                : "timeout".equals(reason)
                                ? R.string.import_failed_timeout_title
                                : R.string.import_failed_title),
                        getString("organize_failed".equals(reason)
                                ? R.string.import_failed_organize_message
                                : R.string.import_failed_message),
                        false, linkOnly ? 5 : 4,
                        false, 1, true);
            }
            case "organizing" -> {
                // A pending script state swaps in the timeout message and is also passed through
                // as a flag.
                boolean pickReason = liveScriptState != null
                        && liveScriptState.isPending;
                model = LiveHelpers.buildImportModel(this,
                        state, 1, R.string.import_top_status_active, true,
                        getString(R.string.import_organizing_title),
                        pickReason
                                ? getString(R.string.import_organize_timeout_message)
                                : getString(R.string.organizing_products_message),
                        true, 1, true, 1, false, pickReason, null,
                        LiveHelpers.linkImportEtaText(this, liveScriptState));
            }
            case "reading" -> {
                // Quick sync is offered once some steps are read and others are still open
                Offset scriptActive;
                // A quick sync Offset is considered only with useReady set and a script state that
                // is pending, on "phone", or active.
                if (useReady
                        && status.equals("reading")
                        && liveScriptState != null
                        && (liveScriptState.isPending
                        || "phone".equals(liveScriptState.second)
                        || liveScriptState.isActive)) {
                    // Counts read steps whose enabled flag is false; at least one of them is
                    // needed.
                    int processed = 0;
                    for (SettingsItem item : steps) {
                        if ("read".equals(item.label)
                                && !item.enabled) {
                            processed++;
                        }
                    }
                    int notReady = 0;
                    // notReady counts every step that is neither read nor failed, including ones
                    // still reading. Example: [read(enabled false), reading, queued] gives
                    // processed 1 and notReady 2, so Offset(countRead, 2).
                    if (processed >= 1) {
                        for (SettingsItem item : steps) {
                            if (!"read".equals(item.label)
                                    && !"failed".equals(item.label)) {
                                notReady++;
                            }
                        }
                        scriptActive = notReady >= 1 ? new Offset(state.countRead(), notReady)
                                : null;
                    } else {
                        scriptActive = null;
                    }
                } else {
                    scriptActive = null;
                }
                String eta =
                        LiveHelpers.linkImportEtaText(this, liveScriptState);
                boolean active = liveScriptState != null
                        && liveScriptState.isActive;
                boolean phone =
                        liveScriptState != null
                                && "phone".equals(liveScriptState.second);
                boolean pending = liveScriptState != null
                        && liveScriptState.isPending;
                int preparingCount = steps.size();
                boolean queued = false;
                int readingIndex = -1;
                // Finds the index of the first "reading" step and whether any step has a status
                // other than read, failed or reading.
                for (int i = 0; i < preparingCount; i++) {
                    String stepStatus =
                            steps.get(i).label;
                    if (readingIndex < 0
                            && "reading".equals(stepStatus)) {
                        readingIndex = i;
                    }
                    if (!"read".equals(stepStatus)
                            && !"failed".equals(stepStatus)
                            && !"reading".equals(stepStatus)) {
                        queued = true;
                    }
                }
                String detail = getString(R.string.import_reading_message);
                String title;
                boolean clearDetail;
                // With no step reading, a non-empty list where every step is read or failed shows
                // the organizing text; otherwise, including an empty list, a preparing or
                // queue-waiting title is used.
                if (readingIndex < 0) {
                    if (!queued && preparingCount != 0) {
                        title = getString(R.string.import_organizing_title);
                        detail = getString(R.string.organizing_products_message);
                        clearDetail = false;
                    } else {
                        title = getString(!active && !phone
                                ? R.string.import_organize_prepare_message
                                : R.string.import_organize_queue_waiting_message);
                        // A positive script count is formatted into the queue message; without one
                        // the detail may be cleared below.
                        if (liveScriptState != null
                                && liveScriptState.count > 0) {
                            detail = getString(
                                    R.string.import_organize_queue_message,
                                    liveScriptState.count);
                            clearDetail = false;
                        } else {
                            clearDetail = true;
                        }
                    }
                } else {
                    // Position is 1-based: a reading second step out of 3 gives the arguments 2
                    // and 3.
                    title = getString(R.string.import_reading_title,
                            readingIndex + 1, preparingCount);
                    clearDetail = true;
                }
                // The generic reading detail is dropped only when the script state or an ETA gives
                // the user something else to show.
                if (clearDetail
                        && (active || phone || pending || eta != null)) {
                    detail = "";
                }
                boolean timeoutHint =
                        liveScriptState != null
                                && (liveScriptState.isPending
                                || "phone".equals(liveScriptState.second)
                                || liveScriptState.isActive);
                model = LiveHelpers.buildImportModel(
                        this, state, 1, R.string.import_top_status_active, true,
                        title, detail, true, 1, true, 1, false,
                        timeoutHint, scriptActive, eta);
            }
            // Any other status, including unknown ones, gets the generic active importing model.
            default -> model = LiveHelpers.buildImportModel(this,
                    state, 1, R.string.import_top_status_active, true,
                    getString(R.string.importing_products_title),
                    getString(R.string.importing_products_message), true, 1,
                    true, 1, false);
        }
        uiState = model;
        final View qrRoot = findViewById(R.id.importProgressRoot);
        ImportUiState uiModel = uiState;
        // One callback is shared by the action listener of every row built below.
        final RowCallback callback = new RowCallback(6, this);
        Context context = qrRoot.getContext();
        TextView irlTopStatus =
                qrRoot.findViewById(R.id.irlTopStatus);
        irlTopStatus.setText(uiModel.titleRes);

        qrRoot.findViewById(R.id.btnIrlHome)
                .setVisibility(uiModel.secondaryVisible
                        ? View.VISIBLE : View.GONE);
        ((TextView) qrRoot.findViewById(R.id.irlTitle))
                .setText(uiModel.title);
        boolean terminal = uiModel.terminal;
        List<ImportItem> newRows = uiModel.rows;
        TextView messageView =
                qrRoot.findViewById(R.id.irlMessage);
        String messageText = uiModel.message;
        // extra is appended on a new line, or stands alone when the message is empty; an empty
        // result hides the message view.
        if (uiModel.extra != null) {
            messageText = messageText.isEmpty()
                    ? uiModel.extra
                    : messageText + "\n" + uiModel.extra;
        }
        messageView.setText(messageText);
        messageView.setVisibility(messageText.isEmpty()
                ? View.GONE : View.VISIBLE);
        LinearLayout container =
                qrRoot.findViewById(R.id.importStepsContainer);
        // Rows are rebuilt from scratch on every render, so rows from the previous poll never pile
        // up.
        container.removeAllViews();
        container.setVisibility(newRows.isEmpty()
                ? View.GONE : View.VISIBLE);
        for (int i = 0; i < newRows.size(); i++) {
            View rowView = LayoutInflater.from(context)
                    .inflate(R.layout.item_import_row, container, false);
            ImportItem row = newRows.get(i);
            // True for every row after the first: those get the between spacing and divider
            // background, while row 0 gets the single spacing and no background.
            boolean first = i > 0;
            Context ctx = rowView.getContext();
            int period = rowView.getResources().getDimensionPixelSize(
                    first ? R.dimen.import_spacing_between
                            : R.dimen.import_spacing_single);
            if (first) {
                rowView.setBackgroundResource(R.drawable.bg_import_row_between);
            } else {
                rowView.setBackground(null);
            }
            // Only the top padding is replaced; start, end and bottom keep their layout values.
            rowView.setPaddingRelative(rowView.getPaddingStart(),
                    period,
                    rowView.getPaddingEnd(),
                    rowView.getPaddingBottom());
            ImageView statusIcon =
                    rowView.findViewById(R.id.importStepStatusIcon);
            int rowStatus = row.kind;
            boolean actionEnabled = row.hasAction;
            String detailText = row.detail;
            String hintText = row.hint;
            statusIcon.clearAnimation();
            // The row kind is mapped through EnumOrdinals.ordinal: 1 uses the reading drawables
            // with a spinner, 3 the failed ones, 0 the done ones, and any other value the waiting
            // ones.
            switch (EnumOrdinals.ordinal(rowStatus)) {
                case 1 -> {
                    statusIcon.setBackgroundResource(R.drawable.bg_dot_import_reading);
                    statusIcon.setImageResource(R.drawable.il_dot_reading_checking);
                    statusIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Robolectric cannot run the endless spinner animation
                    if (!"robolectric".equals(Build.FINGERPRINT)) {
                        // Spins the icon about its center once every 900 ms, endlessly and at
                        // constant speed.
                        RotateAnimation animation =
                                new RotateAnimation(0f, 360f,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(900L);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setInterpolator(new LinearInterpolator());
                        statusIcon.startAnimation(animation);
                    }
                }
                case 3 -> {
                    statusIcon.setBackgroundResource(R.drawable.bg_dot_import_failed);
                    statusIcon.setImageResource(R.drawable.il_dot_failure_pure);
                    statusIcon.setScaleType(ImageView.ScaleType.CENTER);
                }
                case 0 -> {
                    statusIcon.setBackgroundResource(R.drawable.bg_dot_import_done);
                    statusIcon.setImageResource(R.drawable.il_dot_success_pure);
                    statusIcon.setScaleType(ImageView.ScaleType.CENTER);
                }
                default -> {
                    statusIcon.setBackgroundResource(R.drawable.bg_dot_import_waiting);
                    statusIcon.setImageResource(R.drawable.il_dot_waiting_small);
                    statusIcon.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
            TextView labelView =
                    rowView.findViewById(R.id.importStepLabel);
            labelView.setText(row.label);
            // Compares the raw kind value with 2, not its ordinal as the switches do.
            labelView.setTypeface(rowStatus == 2
                    ? android.graphics.Typeface.DEFAULT_BOLD
                    : android.graphics.Typeface.DEFAULT);
            TextView hintTextView =
                    rowView.findViewById(R.id.importStepHint);
            // A null hint or detail hides its view; the text is set only when it is present.
            hintTextView.setVisibility(hintText == null
                    ? View.GONE : View.VISIBLE);
            if (hintText != null) {
                hintTextView.setText(hintText);
            }
            TextView detailTextView =
                    rowView.findViewById(R.id.importStepDetail);
            TextView actionTextView =
                    rowView.findViewById(R.id.importStepAction);
            detailTextView.setVisibility(detailText == null
                    ? View.GONE : View.VISIBLE);
            if (detailText != null) {
                detailTextView.setText(detailText);
                // Reading and done details are bold with their own colors; every other kind uses
                // the queued color at normal weight.
                switch (EnumOrdinals.ordinal(rowStatus)) {
                    case 1 -> {
                        detailTextView.setTextColor(
                                ctx.getColor(R.color.import_status_reading_text));
                        detailTextView.setTypeface(
                                android.graphics.Typeface.DEFAULT_BOLD);
                    }
                    case 0 -> {
                        detailTextView.setTextColor(
                                ctx.getColor(R.color.import_status_done_text));
                        detailTextView.setTypeface(
                                android.graphics.Typeface.DEFAULT_BOLD);
                    }
                    default -> {
                        detailTextView.setTextColor(ctx.getColor(R.color.import_status_queued_text));
                        detailTextView.setTypeface(
                                android.graphics.Typeface.DEFAULT);
                    }
                }
            }
            // The action link is shown and wired only for rows that have an action.
            actionTextView.setVisibility(
                    actionEnabled ? View.VISIBLE : View.GONE);
            if (actionEnabled) {
                actionTextView.setOnClickListener(new ActivityClickAction(6, callback));
            }
            container.addView(rowView);
        }
        qrRoot.findViewById(R.id.importRetryPanel)
                .setVisibility(uiModel.footerVisible
                        ? View.VISIBLE : View.GONE);
        View manualPanel =
                qrRoot.findViewById(R.id.irpBusinessQrPanel);
        if (manualPanel != null) {
            Offset sync = uiModel.offset;
            // The manual panel appears for terminal states, when retry is visible, or when a quick
            // sync Offset exists; its quick sync button needs that Offset.
            boolean showManual =
                    terminal
                            || uiModel.retryVisible
                            || sync != null;
            manualPanel.setVisibility(
                    showManual ? View.VISIBLE : View.GONE);
            if (showManual) {
                ((TextView) manualPanel.findViewById(R.id.irlManualMessage))
                        .setText(terminal
                                ? R.string.import_manual_after_failure
                                : R.string.import_manual_while_waiting);
                manualPanel.findViewById(R.id.irlManualQuickSyncBtn)
                        .setVisibility(sync == null
                                ? View.GONE : View.VISIBLE);
            }
        }
        TextView primaryAction =
                qrRoot.findViewById(R.id.btnIrlPrimary);
        TextView secondaryAction =
                qrRoot.findViewById(R.id.btnIrlSecondary);
        // Both buttons are hidden first, and each case shows exactly one, so exactly one of them
        // is visible afterwards.
        primaryAction.setVisibility(View.GONE);
        secondaryAction.setVisibility(View.GONE);
        switch (EnumOrdinals.ordinal(
                uiModel.actionKind)) {
            case 0 -> {
                primaryAction.setVisibility(View.VISIBLE);
                primaryAction.setText(R.string.import_try_again);
            }
            case 1 -> {
                secondaryAction.setVisibility(View.VISIBLE);
                // pendingCount is formatted into the record-only label.
                secondaryAction.setText(context.getString(R.string.import_record_only, uiModel.pendingCount));
            }
            case 5 -> {
                primaryAction.setVisibility(View.VISIBLE);
                primaryAction.setText(R.string.view_store_products);
            }
            case 3 -> {
                secondaryAction.setVisibility(View.VISIBLE);
                secondaryAction.setText(R.string.import_import_link_alone);
            }
            case 2 -> {
                secondaryAction.setVisibility(View.VISIBLE);
                secondaryAction.setText(R.string.import_generate_link);
            }
            default -> {
                secondaryAction.setVisibility(View.VISIBLE);
                secondaryAction.setText(R.string.import_continue_waiting);
            }
        }
        // Navigation happens only while resumed; each branch finishes and returns, so no poll is
        // re-posted for a screen that is leaving.
        if (resumed) {
            int nextAction =
                    EnumOrdinals.ordinal(uiState.nextAction);
            if (nextAction == 1) {
                startActivity(new Intent(this,
                        LinkImportPickActivity.class)
                        .putExtra("linkImportPickBackendUrl",
                                backendUrl)
                        .putExtra("linkImportPickImportId",
                                importId));
                finish();
                return;
            }
            if (nextAction == 2) {
                ActivityHelper.openStoreInfoForImport(this, backendUrl, importId);
                finish();
                return;
            }
            // Ordinal 3 opens the product only when the snapshot carries a live slot id; otherwise
            // rendering goes on.
            if (nextAction == 3 && finalLiveSlotId != null) {
                ActivityHelper.openStoreProduct(this,
                        backendUrl, finalLiveSlotId);
                finish();
                return;
            }
        }
        // Poll again while the import is still running
        if (uiState.autoRefresh) {
            // Removing the callback before posting keeps at most one pollTask pending, due 3
            // seconds later; when paused nothing is posted, and onResume starts polling again.
            mainHandler.removeCallbacks(pollTask);
            if (resumed) {
                mainHandler.postDelayed(pollTask, 3000L);
            }
        }
    }

    public final boolean isReady() {
        // Short-circuit order matters: session.isReady() is only called on a non-null session.
        return session != null && session.isReady() && !store.getToken().isEmpty() && !backendUrl.isEmpty();
    }

    public final void schedulePoll() {
        // Any pending delayed poll is cancelled first, even when this call then returns early.
        mainHandler.removeCallbacks(pollTask);
        ExecutorService poll = executor;
        if (!resumed || pollScheduled || busy || poll == null) {
            return;
        }
        if (!isReady()) {
            return;
        }
        pollScheduled = true;
        // Unlike startFetch, the generation is captured without being raised.
        int requestGeneration = generation;
        poll.execute(new LinkImportTask4(this,
                (String) session.method, requestGeneration, 1));
    }

    public final void setButtonsEnabled(boolean enabled) {
        // startFetch calls this with false to lock the four action buttons while a fetch is
        // queued.
        findViewById(R.id.btnIrlPrimary).setEnabled(enabled);
        findViewById(R.id.btnIrlSecondary).setEnabled(enabled);
        findViewById(R.id.btnIrlHome).setEnabled(enabled);
        findViewById(R.id.irlManualQuickSyncBtn).setEnabled(enabled);
    }

}
