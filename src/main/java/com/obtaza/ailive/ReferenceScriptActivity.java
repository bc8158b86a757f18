/*
 * Runs a screen where the user views, edits and saves the reference script of one live slot, and
 * follows a server-side generation until it produces a candidate script. onCreate reads intent
 * extras, builds the stores and HTTP client, then either starts polling a generation or calls
 * fetchScript. Helper tasks run on a single-thread executor or on a main-thread Handler, and they
 * report back through applyLoadedState, applyCandidate, enterWaitState and handleError.
 * currentMode controls rendering, draft saving and what closing does. Edited text is kept as
 * drafts in DraftRecoveryStore, keyed by SyncSnapshot, and the draft is dropped once the text
 * matches baselineText again.
 */
package com.obtaza.ailive;

import app.live.ScriptDocument;

import app.live.ApiClient3;
import app.live.ApiMeta;
import app.live.ActivityHelper;
import app.live.BackPressHandler;
import app.live.ButtonClickHandler;
import app.live.CommercialCredentialStore;
import app.live.DismissClickListener;
import app.live.DistributorInfo;
import app.live.RecoveryEntry;
import app.live.DraftRecoveryStore;
import app.live.FormTextWatcher;
import app.live.RecoveredDraft;
import app.live.HttpClientFactory;
import app.live.SyncSnapshot;
import app.live.InsetsUtils;
import app.live.LiveHelpers;
import app.live.MessageText;
import app.live.ApiException2;
import app.live.RequestBuilder;
import app.live.ReferenceScriptClickListener;
import app.live.ReferenceScriptDialogListener;
import app.live.ReferenceScriptLauncher;
import app.live.ReferenceScriptTask;
import app.live.ReferenceScriptTask3;
import app.live.SpanHighlighter;
import app.live.TextFormat;
import auth.ErrorCodes;
import app.live.UiUpdateTask2;
import app.live.ViewUtils;

import app.sheet.TaskRunnable;

import app.util.ChannelStore;


import okhttp3.OkHttpClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReferenceScriptActivity extends AppCompatActivity {

    // === Constants ===
    /** Read by the listeners before each action; the screen keeps no other start value. */
    public static final int initialValue = 0;
    /**
     * These numbers go unchanged to LiveHelpers.bindStatusView, isActiveState and isPausedState,
     * so they must match what those helpers expect; no mode uses the value 4.
     */
    private static final int MODE_IDLE = 1;
    private static final int MODE_POLL = 2;
    private static final int MODE_WAIT = 3;
    private static final int MODE_CHECK = 5;
    private static final int MODE_CANDIDATE = 6;
    private static final int MODE_LOCKED = 7;

    // === Dependencies & Executors ===
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ExecutorService executor;
    /**
     * Incremented before each poll, fetch and conflict reload, and once more in onDestroy; each
     * task is given the value current when it was launched.
     */
    public final AtomicInteger requestCounter = new AtomicInteger(0);

    public MessageText scriptRequest;
    public DraftRecoveryStore scriptStore;
    public DraftRecoveryStore localStore;
    public CommercialCredentialStore session;
    public RequestBuilder account;
    public OkHttpClient dataSource;
    public ApiClient3 responseMapper;
    /**
     * Holds the single poll runnable posted on mainHandler, so that cancelPoll can remove it
     * before a new one is posted.
     */
    public ReferenceScriptTask pendingPoll;

    // === Navigation Parameters ===
    public int retryCount;
    public int currentMode = MODE_IDLE;

    /**
     * When set, applyLoadedState and applyCandidate enter MODE_LOCKED instead of MODE_CHECK or
     * MODE_CANDIDATE, which also skips draft restoring.
     */
    public boolean liveLocked;
    /**
     * When set, fetchScript ignores a cached script and loads from the network.
     */
    public boolean openCandidate;
    /**
     * Once set, saveDraft does nothing, so drafts cleared by savePending or a lost slot are not
     * written back by onPause or onDestroy.
     */
    public boolean closing;

    public long requestStartedAt;
    public long generationStartedAt;

    // === Content & Identifiers ===
    public String backendUrl = "";
    public String liveSlotId = "";
    public String liveSlotTitle = "";
    /**
     * Used when the intent supplies no kind. The value "pasted_script" changes the status view and
     * suppresses the stale card.
     */
    public String liveSlotKind = "store_product";

    public String requirement = "";
    public String generationId = "";
    public String candidateId = "";

    public ApiMeta scriptState;
    /**
     * Text last loaded from the server or from a candidate. Input equal to it counts as unedited,
     * for saving, submitting and closing.
     */
    public String baselineText = "";
    /**
     * Holds the handle string returned by scriptStore.saveDraft or taken from a restored draft,
     * not the text itself; savePending removes the stored draft by this handle.
     */
    public String draftText = "";
    /**
     * True only while setInputTextSilently replaces the field's text.
     */
    public boolean suppressTextWatcher;
    /**
     * While true, submit, close and paste are disabled and the submit label reads as generating.
     */
    public boolean busy;

    // === UI Components ===
    public View rootView;
    public EditText scriptInput;
    public TextView submitButton;

    /**
     * Null becomes "" and anything else is trimmed, so "  abc " gives "abc".
     */
    public static String trimOrEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reference_script);
        InsetsUtils.applyActivityInsets(this, R.id.scriptRoot, R.id.scriptHeader);
        ViewUtils.setupCloseButton(this, R.id.toolbarBackButton);

        // Extract all initial parameters from intent
        Intent intent = getIntent();
        // normalizeBaseUrl is applied before the emptiness check below, so the normalized value is
        // what gets validated.
        backendUrl = LiveHelpers.normalizeBaseUrl(intent.getStringExtra("referenceScriptBackendUrl"));
        liveSlotId = trimOrEmpty(intent.getStringExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID"));
        liveSlotTitle = trimOrEmpty(intent.getStringExtra("com.obtaza.ailive.extra.LIVE_SLOT_TITLE"));

        String providedKind = trimOrEmpty(intent.getStringExtra("com.obtaza.ailive.extra.LIVE_SLOT_KIND"));
        // A blank or missing kind keeps the default "store_product".
        if (!providedKind.isEmpty()) liveSlotKind = providedKind;

        generationId = trimOrEmpty(intent.getStringExtra("referenceScriptGenerationId"));
        String providedRequirement = intent.getStringExtra("referenceScriptRequirement");
        // A blank requirement becomes ""; a non-blank one is kept untrimmed.
        requirement = providedRequirement == null || providedRequirement.trim().isEmpty() ? "" : providedRequirement;

        openCandidate = intent.getBooleanExtra("referenceScriptOpenCandidate", false);
        liveLocked = intent.getBooleanExtra("referenceScriptLiveLocked", false);

        // Initialize stores and networking utilities
        session = new CommercialCredentialStore(this);
        account = session.getMerchant();
        scriptStore = new DraftRecoveryStore(this);
        dataSource = HttpClientFactory.defaultClient;
        responseMapper = new ApiClient3(dataSource);
        executor = Executors.newSingleThreadExecutor();
        localStore = DraftRecoveryStore.getInstance(this);
        // Scope object for cache reads in fetchScript, built from backendUrl, username and the
        // merchant's method value.
        scriptRequest = new MessageText(backendUrl, session.getUsername(), (String) account.method);

        rootView = findViewById(R.id.scriptRoot);
        scriptInput = findViewById(R.id.scriptInput);
        submitButton = findViewById(R.id.submitButton);

        // Bind user interactions to custom click listeners
        findViewById(R.id.refreshButton).setOnClickListener(new ButtonClickHandler(this, 0));
        findViewById(R.id.inspirationButton).setOnClickListener(new ButtonClickHandler(this, 1));
        findViewById(R.id.peekButton).setOnClickListener(new ButtonClickHandler(this, 2));
        submitButton.setOnClickListener(new ButtonClickHandler(this, 3));
        findViewById(R.id.pasteButton).setOnClickListener(new ButtonClickHandler(this, 4));
        findViewById(R.id.closeButton).setOnClickListener(new ButtonClickHandler(this, 5));
        findViewById(R.id.clearButton).setOnClickListener(new ButtonClickHandler(this, 6));
        findViewById(R.id.startLiveButton).setOnClickListener(new ButtonClickHandler(this, 7));

        // Caps input at 20000 characters; updateCounter shows a hint once the text passes 12000.
        scriptInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20000)});
        scriptInput.addTextChangedListener(new FormTextWatcher(5, this));

        getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this, 2));

        // Validate mandatory credentials and configurations, fail-fast on error
        if (account == null || !account.isReady() || session == null || session.getToken().isEmpty() ||
                backendUrl.isEmpty() || liveSlotId.isEmpty()) {

            Toast.makeText(this, R.string.reference_authorization_expired, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Records whether the token is empty as "auth_locked"; applyLoadedState searches other
        // script versions for drafts only while this flag is false.
        if (session.getToken().isEmpty()) {
            DraftRecoveryStore store = scriptStore;
            synchronized (store) {
                ((SharedPreferences) store.primary).edit().putBoolean("auth_locked", true).apply();
            }
        } else {
            DraftRecoveryStore store = scriptStore;
            synchronized (store) {
                ((SharedPreferences) store.primary).edit().putBoolean("auth_locked", false).apply();
            }
        }

        // Hydrate state if recreating after configuration change
        if (savedInstanceState != null) {
            // A saved generation id replaces the intent's id only when the bundle holds one;
            // otherwise the intent value is the default.
            generationId = trimOrEmpty(savedInstanceState.getString("rsStateGenerationId", generationId));
            candidateId = trimOrEmpty(savedInstanceState.getString("rsStateCandidateId", ""));

            liveLocked = savedInstanceState.getBoolean("rsStateLiveLocked", liveLocked);
            generationStartedAt = savedInstanceState.getLong("rsStateGenerationStartedAt", 0L);

            // A restored candidate takes priority: the generation id is cleared, so fetchScript
            // runs with openCandidate set and skips the cache.
            if (!candidateId.isEmpty()) {
                openCandidate = true;
                generationId = "";
            }
        }

        // Adjust UI flow depending on direct navigation state
        if (!generationId.isEmpty()) {
            // The start time is stamped only on a first launch that carries a requirement; a
            // restored screen keeps the saved time, and 0 means unknown.
            if (generationStartedAt <= 0 && savedInstanceState == null && !requirement.isEmpty()) {
                generationStartedAt = System.currentTimeMillis();
            }

            // A known generation id goes straight to polling and skips fetchScript.
            startGeneration(generationId);
            return;
        }

        fetchScript();
    }

    @Override
    public final void onPause() {
        saveDraft();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        saveDraft();
        // Moves the counter past every id already handed to tasks, before polling is cancelled and
        // the executor is shut down.
        requestCounter.incrementAndGet();
        cancelPoll();
        ActivityHelper.shutdownClient(dataSource);
        if (executor != null) {
            executor.shutdownNow();
            // Nulling the executor makes later fetchScript calls return early.
            executor = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveDraft();

        // The generation id is kept only while polling (mode 2) and the candidate id only in
        // candidate mode. In MODE_CHECK both are saved as "", so recreation falls through to
        // fetchScript.
        outState.putString("rsStateGenerationId", currentMode == 2 ? generationId : "");
        outState.putString("rsStateCandidateId", currentMode == MODE_CANDIDATE ? candidateId : "");

        outState.putBoolean("rsStateLiveLocked", liveLocked);
        outState.putLong("rsStateGenerationStartedAt", generationStartedAt);
    }

    // === UI Binding & Render Controllers ===
    public final void refreshView() {
        // The last argument is false only for the "pasted_script" kind.
        LiveHelpers.bindStatusView(rootView, currentMode, !"pasted_script".equals(liveSlotKind));

        if (currentMode == MODE_CANDIDATE) {
            // The label reads as accepting the candidate when a current script body exists,
            // otherwise as starting live.
            boolean hasOriginal = scriptState != null && scriptState.body != null;
            ((TextView) rootView.findViewById(R.id.submitButton)).setText(hasOriginal ? R.string.reference_script_accept_candidate : R.string.reference_script_start_live);

        } else if (currentMode == MODE_CHECK) {
            // Card type is 1 by default, 3 when the server sent a non-empty hint, and 2 when the
            // script is stale and the kind is not "pasted_script"; a hint outranks staleness.
            int type = 1;

            if (scriptState != null) {
                if (!((String) scriptState.hint).isEmpty()) type = 3;
                else if (scriptState.stale && !"pasted_script".equals(liveSlotKind)) type = 2;
            }

            LiveHelpers.bindStateCard(rootView, type, scriptState == null ? "" : TextFormat.formatDateLabel((String) scriptState.text));
        }

        updateCounter();
        updateButtons();
    }

    public final void updateCounter() {
        // The status line is only updated in modes that LiveHelpers counts as active.
        if (!LiveHelpers.isActiveState(currentMode)) return;

        String updatedAt = scriptState != null && scriptState.body != null ? (String) ((ScriptDocument) scriptState.body).label : "";
        View root = rootView;
        int mode = currentMode;
        String content = getInputText();
        Context ctx = root.getContext();
        int words = TextFormat.countWhitespace(content);
        TextView statusText = root.findViewById(R.id.scriptStatusText);

        // Locked and candidate modes show the word count with a fixed label. Other modes add the
        // date label when updatedAt formats to non-empty text.
        if (mode == MODE_LOCKED)
            statusText.setText(ctx.getString(R.string.reference_script_counter_locked, words, ctx.getString(R.string.reference_script_count_unit_words)));
        else if (mode == MODE_CANDIDATE)
            statusText.setText(ctx.getString(R.string.reference_script_counter_locked, words, ctx.getString(R.string.reference_script_candidate_ready)));
        else {
            String date = TextFormat.formatDateLabel(updatedAt);
            statusText.setText(date.isEmpty() ? ctx.getString(R.string.reference_script_counter, words) : ctx.getString(R.string.reference_script_counter_with_date, words, date));
        }

        // The hint shows past 12000 characters, so 12001 characters shows it and 12000 hides it.
        root.findViewById(R.id.counterHintText).setVisibility(content != null && content.length() > 12000 ? View.VISIBLE : View.GONE);
    }

    public final void updateButtons() {
        boolean validSubmit;
        // In candidate mode any text with at least one counted word can be submitted. In check
        // mode the text must also differ from baselineText, and every other mode disables submit.
        if (currentMode == MODE_CANDIDATE) {
            validSubmit = TextFormat.countWhitespace(getInputText()) != 0;
        } else {
            validSubmit = currentMode == MODE_CHECK && TextFormat.countWhitespace(getInputText()) != 0 && !getInputText().equals(baselineText);
        }

        submitButton.setEnabled(validSubmit && !busy);

        TextView button = submitButton;
        String buttonText;
        if (busy) {
            buttonText = getString(R.string.reference_script_action_generating);
        } else if (currentMode == MODE_CANDIDATE) {
            buttonText = getString(scriptState != null && scriptState.body != null ? R.string.reference_script_accept_candidate : R.string.reference_script_start_live);
        } else {
            buttonText = getString(R.string.reference_script_save_script);
        }

        button.setText(buttonText);

        findViewById(R.id.closeButton).setEnabled(!busy);
        findViewById(R.id.pasteButton).setEnabled(!busy);
    }

    public final AlertDialog createDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        // Back still cancels the dialog, but a touch outside it does not.
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    // === Draft & Input Manipulation ===
    public final String getInputText() {
        // Returns "" before the views are bound or when the field has no text.
        return scriptInput != null && scriptInput.getText() != null ? scriptInput.getText().toString() : "";
    }

    public final void setInputTextSilently(String text) {
        // The flag brackets setText so that code reading suppressTextWatcher can tell a
        // programmatic change from typing; the cursor is placed at the start.
        suppressTextWatcher = true;
        scriptInput.setText(text == null ? "" : text);
        scriptInput.setSelection(0);
        suppressTextWatcher = false;
    }

    public final void saveDraft() {
        // Only check and candidate modes have a draft key, so other modes save nothing.
        if (closing || scriptStore == null || account == null || scriptInput == null) return;

        SyncSnapshot scriptKey;
        if (currentMode == MODE_CHECK) {
            scriptKey = buildScriptKey();

        } else if (currentMode == MODE_CANDIDATE) {
            scriptKey = buildCandidateKey();

        } else return;

        String text = getInputText();
        // Drop draft if text strictly equals baseline
        if (text.equals(baselineText)) {
            // Returning to the baseline text deletes any stored draft under this key.
            scriptStore.removeMatching(scriptKey);
            draftText = "";

            return;
        }

        try {
            // The store returns a handle that is kept for savePending. A failing save is swallowed
            // and leaves the previous handle in place.
            draftText = scriptStore.saveDraft(scriptKey, text);

        } catch (RuntimeException ignore) {
        }
    }

    public final void savePending() {
        if (scriptStore == null || account == null) return;

        // Removes by handle first, in case the draft was stored under a key that differs from the
        // current one.
        if (!draftText.isEmpty()) scriptStore.removeByHandle(draftText);

        // Clear the stored drafts of the script and of the open candidate
        scriptStore.removeMatching(buildScriptKey());
        if (!candidateId.isEmpty()) scriptStore.removeMatching(buildCandidateKey());

        draftText = "";
    }

    public final String buildCacheKey() {
        // One cache entry per live slot.
        return DraftRecoveryStore.pageCacheKey("reference.current.v2", liveSlotId);
    }

    public final SyncSnapshot buildScriptKey() {
        // The key includes the script body's version, or 0 when there is none, so a draft made on
        // version 3 is found exactly only while version 3 is loaded.
        return new SyncSnapshot(session.getUsername(), (String) account.buffer, (String) account.method, liveSlotId, "script", String.valueOf(scriptState != null && scriptState.body != null ? ((ScriptDocument) scriptState.body).version : 0), "", "");
    }

    public final SyncSnapshot buildCandidateKey() {
        // The candidate id fills two fields, so a candidate's draft is tied to that candidate
        // alone.
        return new SyncSnapshot(session.getUsername(), (String) account.buffer, (String) account.method, liveSlotId, "candidate", candidateId, candidateId, "");
    }

    // === Navigation Handlers ===
    public final void handleError(ApiException2 task) {
        // A locked live slot switches to MODE_LOCKED, redraws, and shows a notice instead of a
        // toast.
        if (task.isLiveLocked()) {
            liveLocked = true;
            currentMode = MODE_LOCKED;

            refreshView();
            ReferenceScriptLauncher.showNoticeDialog(this);

            return;
        }

        String backendMessage = task.code;
        if (backendMessage.equals("SCRIPT_VERSION_CONFLICT")) {
            String userId = (String) account.method;
            // A version conflict reloads the script: the new counter value goes with a
            // ReferenceScriptTask3 run on the executor.
            int counter = requestCounter.incrementAndGet();

            executor.execute(new ReferenceScriptTask3(this, userId, counter));
            return;
        }

        if (backendMessage.equals("CONTENT_TOO_LONG")) {
            Toast.makeText(this, R.string.reference_script_too_long, Toast.LENGTH_SHORT).show();

        } else if (backendMessage.equals("EMPTY_CONTENT")) {
            Toast.makeText(this, R.string.reference_script_empty_text, Toast.LENGTH_SHORT).show();

        } else if (backendMessage.equals("LIVE_SLOT_NOT_FOUND")) {
            Toast.makeText(this, R.string.reference_live_slot_gone, Toast.LENGTH_LONG).show();
            // Setting closing first stops onPause and onDestroy from saving a draft for a slot
            // that no longer exists.
            closing = true;

            finish();
        } else {
            // Other codes are shown with the text produced by liveSlotErrorText.
            Toast.makeText(this, getString(R.string.reference_script_latest_required, LiveHelpers.liveSlotErrorText(this, task)), Toast.LENGTH_LONG).show();
        }
    }

    public final void handleClose() {
        // A generation is still running: leave without clearing drafts
        if (currentMode == MODE_POLL) {
            Toast.makeText(this, R.string.reference_script_wait_for_saving_execution, Toast.LENGTH_SHORT).show();
            closing = true;

            finish();
            return;
        }

        // Ask before leaving with unsaved edits
        if (LiveHelpers.isActiveState(currentMode) && !LiveHelpers.isPausedState(currentMode)) {
            String contentText = getInputText();
            // The dialog appears only when the input differs from baselineText and the screen is
            // not already closing.
            if ((!closing && LiveHelpers.isActiveState(currentMode) && !LiveHelpers.isPausedState(currentMode)) && !contentText.equals(baselineText)) {

                Context ctx = this;
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_reference_script_exit, null, false);
                TextView messageText = dialogView.findViewById(R.id.exitDialogMessage);
                messageText.setText(SpanHighlighter.boldDurations(LiveHelpers.formatDeltaLabel(ctx, baselineText, getInputText()), null));

                AlertDialog dialog = createDialog(dialogView);
                // Continue just dismisses the dialog; the discard button is handled by
                // ReferenceScriptClickListener in variant 1.
                dialogView.findViewById(R.id.exitDialogContinueButton).setOnClickListener(new DismissClickListener(dialog, 14));
                dialogView.findViewById(R.id.exitDialogDiscardButton).setOnClickListener(new ReferenceScriptClickListener(this, dialog, 1));
                dialog.show();

                return;
            }

            // Unedited text: drafts for the script and the candidate are cleared before leaving.
            closing = true;
            savePending();
            finish();
            return;
        }

        closing = true;
        finish();
    }

    public final void fetchScript() {
        // Does nothing once the screen is finishing or the executor is gone.
        if (isFinishing() || isDestroyed() || executor == null || executor.isShutdown()) return;

        DistributorInfo cacheEntry = localStore.readCache(scriptRequest, buildCacheKey());
        ApiMeta latestSnapshot = null;

        if (cacheEntry != null) {
            try {
                latestSnapshot = ApiClient3.parseMeta(new JSONObject(cacheEntry.key));

            } catch (JSONException ex) {
                // A cache entry that is not valid JSON is evicted, and the screen falls through to
                // the network path.
                localStore.evictEntry(scriptRequest, buildCacheKey());
            }
        }

        // The cache is used only when it holds a script body and no candidate is being opened.
        boolean usingCached = latestSnapshot != null && ((ScriptDocument) latestSnapshot.body) != null && !openCandidate;

        if (usingCached) {
            scriptState = latestSnapshot;
            applyLoadedState(latestSnapshot);

        } else {
            String key = (String) account.method;
            String liveKey = liveSlotId;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("reference_script_pending", 0);
            // A stored pending id for this merchant and slot means a generation is running, so the
            // poll view is shown while the fetch runs.
            String storedTask = prefs.getString(ViewUtils.buildPendingId(key, liveKey), "");

            if (!storedTask.isEmpty()) {
                LiveHelpers.bindStatusView(rootView, MODE_POLL, true);
                currentMode = MODE_POLL;

            } else {
                cancelPoll();
                currentMode = MODE_IDLE;

                LiveHelpers.bindStatusView(rootView, MODE_IDLE, true);
            }
        }

        // Launch asynchronous data fetch operation
        int id = requestCounter.incrementAndGet();
        TaskRunnable session = ErrorCodes.currentSession();
        String userId = (String) account.method;

        // The fetch runs in every case; usingCached tells the task whether cached content is
        // already on screen.
        executor.execute(new UiUpdateTask2(this, userId, session, id, usingCached, 4));
    }

    public final void applyLoadedState(ApiMeta state) {
        cancelPoll();

        candidateId = "";
        // Loading a script always leaves candidate mode, because candidateId is cleared.
        currentMode = liveLocked ? MODE_LOCKED : MODE_CHECK; // Differentiate locked vs validation state

        ScriptDocument body = (ScriptDocument) state.body;
        String remoteText = body == null ? "" : (String) body.content;

        setInputTextSilently(remoteText);
        baselineText = remoteText;

        if (currentMode == MODE_CHECK) {
            DraftRecoveryStore store = scriptStore;
            SyncSnapshot key = buildScriptKey();
            ChannelStore scriptKey = null;

            // Look for a draft of this script version, else for one left on another version
            synchronized (store) {
                // The store is loaded before lookups; an exact match for this version is
                // preferred.
                store.ensureLoaded();
                RecoveredDraft exact = store.findByKey(key);
                if (exact != null) {
                    scriptKey = new ChannelStore(exact, false);
                } else {
                    boolean authLocked;
                    synchronized (store) {
                        authLocked = ((SharedPreferences) store.primary).getBoolean("auth_locked", false);
                    }
                    if (!authLocked) {
                        ArrayList entries = store.listEntries();
                        for (Object item : entries) {
                            RecoveryEntry entry = (RecoveryEntry) item;
                            SyncSnapshot entryKey = entry.scope;
                            // Entries must match actor, role, merchant, slot and base asset id. An
                            // entry whose base asset hash also matches is skipped, and the first
                            // other one that decrypts is offered as a draft from another version.
                            if (entryKey.actorId.equals(key.actorId) && entryKey.tenantRole.equals(key.tenantRole)
                                    && entryKey.merchantId.equals(key.merchantId) && entryKey.liveSlotId.equals(key.liveSlotId)
                                    && ((String) entryKey.baseAssetId).equals((String) key.baseAssetId)) {
                                if (((String) entryKey.baseAssetId).equals((String) key.baseAssetId)
                                        && ((String) entryKey.baseAssetHash).equals((String) key.baseAssetHash)) {
                                    continue;
                                }
                                RecoveredDraft other = store.decryptEntry(entry);
                                if (other != null) {
                                    scriptKey = new ChannelStore(other, true);
                                    break;
                                }
                            }
                        }
                    }
                    if (scriptKey == null) {
                        scriptKey = new ChannelStore((Object) null, false);
                    }
                }
            }

            RecoveredDraft found = (RecoveredDraft) scriptKey.decision;
            // A draft equal to the remote text is ignored. One from another version (handled true)
            // asks the user through a dialog, and an exact one is restored at once with a toast.
            if (found != null && !((String) found.visibleText).equals(remoteText)) {
                if (scriptKey.handled) {
                    RecoveredDraft draft = (RecoveredDraft) scriptKey.decision;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.reference_script_other_conversation_title);
                    builder.setMessage(R.string.reference_script_other_conversation_message);
                    builder.setPositiveButton(R.string.reference_script_other_conversation_keep, new ReferenceScriptDialogListener(this, draft, 0));
                    builder.setNegativeButton(R.string.reference_script_load_draft, new ReferenceScriptDialogListener(this, draft, 1));
                    builder.setCancelable(false);

                    builder.create().show();
                } else {
                    RecoveredDraft draft = (RecoveredDraft) scriptKey.decision;
                    // Keeping the handle lets savePending remove this draft later.
                    draftText = draft.handle;

                    setInputTextSilently((String) draft.visibleText);

                    Toast.makeText(this, R.string.reference_script_draft_restored, Toast.LENGTH_SHORT).show();
                }
            }
        }

        refreshView();
    }

    public final void enterWaitState() {
        cancelPoll();
        currentMode = MODE_WAIT;
        LiveHelpers.bindStatusView(rootView, MODE_WAIT, true);
        // Shows the wait state together with generationStartedAt, where 0 means no start time is
        // known.
        LiveHelpers.bindLastActiveTime(rootView, generationStartedAt);
    }

    public final void startGeneration(String newId) {
        generationId = newId;
        currentMode = MODE_POLL;
        LiveHelpers.bindStatusView(rootView, MODE_POLL, true);

        requestStartedAt = System.currentTimeMillis();
        // A new generation restarts the retry count and timing, and the first poll is posted with
        // no delay.
        retryCount = 0;

        resetPollTimer(0L);
    }

    public final void resetPollTimer(long pollDelayMs) {
        cancelPoll();

        // Each poll gets a fresh counter value and captures generationId as it is at this moment;
        // only one poll is queued at a time.
        int id = requestCounter.incrementAndGet();
        String userId = (String) account.method;
        String snapshotId = generationId;
        ReferenceScriptTask runnable = new ReferenceScriptTask(this, id, userId, snapshotId, 0);
        pendingPoll = runnable;

        mainHandler.postDelayed(pendingPoll, pollDelayMs);
    }

    public final void applyCandidate(String newCandidateId, String candidateContent) {
        cancelPoll();

        candidateId = newCandidateId;
        // Clearing generationId means onSaveInstanceState no longer saves a generation to poll.
        generationId = "";

        currentMode = liveLocked ? MODE_LOCKED : MODE_CANDIDATE;

        // Show the candidate, then restore a local draft of it if one exists
        setInputTextSilently(candidateContent);
        baselineText = candidateContent;

        if (currentMode == MODE_CANDIDATE) {
            // A draft saved under this candidate's key replaces the shown candidate text.
            RecoveredDraft draft = scriptStore.findByKey(buildCandidateKey());

            if (draft != null) {
                draftText = draft.handle;

                setInputTextSilently((String) draft.visibleText);
                Toast.makeText(this, R.string.reference_script_draft_restored, Toast.LENGTH_SHORT).show();
            }
        }

        refreshView();
    }

    public final void cancelPoll() {
        if (pendingPoll != null) {
            // Only removes a poll still queued on the Handler; work already handed to the executor
            // is not stopped.
            mainHandler.removeCallbacks(pendingPoll);
            pendingPoll = null;
        }
    }

}
