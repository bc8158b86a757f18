/*
 * Shows a live slot's welcome prompts and lets the user add, edit, delete or restore them, saving
 * changes on a single background thread. onCreate reads the merchant token, backend URL, slot id
 * and length limit, builds a PromptDeck and finishes at once if the token or slot id is missing.
 * renderPrompts redraws the page from the deck, while showAddPrompt and showEditPrompt open
 * bottom-sheet dialogs that are tracked in activeDialog and torn down by resetEditor.
 * submitPrompts and submitPrompt hand work to the executor, and onSaveResult applies the outcome,
 * sends any queued list next and redraws. finish returns either the disabled flag or the current
 * prompt list to the caller.
 */
package com.obtaza.ailive;

import app.live.AudioUtils;

import app.live.PromptAnimator;

import app.live.ViewUtils;

import app.live.ActivityHelper;

import app.sheet.TaskRunnable;

import app.live.ActionTask;
import app.live.ApiClient3;
import app.live.CommercialCredentialStore;
import app.live.CallbackAdapter;
import app.live.CancelableDialog;
import app.live.ClearTextClickListener;
import app.live.ClickHandler2;
import app.live.DelayedTask;
import app.live.DismissClearer;
import app.live.EditorActionHandler2;
import app.live.FormTextWatcher;
import app.live.HangingIndentSpan;
import app.live.HttpClientFactory;
import app.live.InsetsUtils;
import app.live.LiveHelpers;
import app.live.MaxCodePointsFilter;
import app.live.PromptDeck;
import app.live.PasteClickListener;
import app.live.PromptSaveClickListener;
import app.live.RequestBuilder;
import app.live.ResultRunnable;
import app.live.RuntimeStore;
import app.live.CustomerStatusHolder;
import app.live.TextSegmentQueue;
import app.live.WelcomeClickListener;
import app.live.WelcomeInsetsListener;
import app.live.WelcomePromptClickListener;
import app.live.WelcomePromptsHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import app.util.EnumOrdinals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

public final class WelcomePromptsActivity extends AppCompatActivity {
    public static final int INITIAL_STATE = 0;
    /**
     * Intent extras read in onCreate; the two result extras below are written by finish and
     * onSaveResult.
     */
    public static final String EXTRA_DEFAULT_TEXT = "com.obtaza.ailive.extra.WELCOME_PROMPTS_DEFAULT_TEXT";
    public static final String EXTRA_BACKEND_URL = "com.obtaza.ailive.extra.WELCOME_PROMPTS_BACKEND_URL";
    public static final String EXTRA_LIVE_SLOT_ID = "com.obtaza.ailive.extra.WELCOME_PROMPTS_LIVE_SLOT_ID";
    /**
     * Missing, zero or negative values fall back to 30 in onCreate.
     */
    public static final String EXTRA_MAX_CHARS = "com.obtaza.ailive.extra.WELCOME_PROMPTS_MAX_CHARS";
    public static final String EXTRA_PROMPTS = "com.obtaza.ailive.extra.WELCOME_PROMPTS";
    public static final String EXTRA_RESULT_PROMPTS = "com.obtaza.ailive.extra.WELCOME_PROMPTS_RESULT";
    public static final String EXTRA_RESULT_DISABLED = "com.obtaza.ailive.extra.WELCOME_PROMPTS_RESULT_DISABLED";
    /**
     * Delay before resumeTask runs after onResume; onPause and onDestroy cancel it.
     */
    private static final long RESUME_SYNC_DELAY_MS = 2500L;
    /**
     * editorMode value for the add dialog; shouldSaveText also accepts mode 2 and rejects every
     * other mode.
     */
    private static final int EDITOR_MODE_ADD = 1;
    /**
     * Status code meaning no message; statusState and pendingStatus start at it and are reset to
     * it.
     */
    private static final int STATUS_CLEAR = 1;
    /**
     * Bundle key for the persisted list (allItems); on recreation it is used instead of
     * EXTRA_PROMPTS.
     */
    private static final String STATE_PREVIEW_PROMPTS = "welcome_prompts_saved";
    public String backendUrl = "";
    /**
     * Token from the credential store, or empty when the merchant is not ready; an empty token
     * makes onCreate finish.
     */
    public String authToken = "";
    public String liveSlotId = "";
    /**
     * Shared deck: items is the list shown, allItems the last persisted list, pendingItems a list
     * waiting to be saved, and loaded is set by onSaveResult when it sends a queued list.
     */
    public PromptDeck promptState;
    /**
     * Shared HTTP client and the API client built on it; both are shut down only when no chained
     * save is running.
     */
    public OkHttpClient resourceHolder;
    public ApiClient3 resourceLoader;
    /**
     * Single worker thread, so saves run one at a time in the order they were submitted.
     */
    public ExecutorService executor;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on mainHandler by onResume after RESUME_SYNC_DELAY_MS.
     */
    public final DelayedTask resumeTask = new DelayedTask(5, this);
    public CommercialCredentialStore authStore;
    public View rootView;
    public View editorView;
    public View promptListView;
    public View dialogView;
    /**
     * Segment list used by the inline editor that focusPendingEditor and applyPendingEdit work on.
     */
    public TextSegmentQueue editState;
    public CancelableDialog activeDialog;
    public int editorMode = 1;
    public int statusState = STATUS_CLEAR;
    /**
     * Bumped each time the add dialog opens; submitPrompt passes the current value to its task as
     * the request id.
     */
    public int requestCounter;
    /**
     * Pager position passed to bindPager; reset to 0 when it falls outside the list.
     */
    public int selectedIndex;
    /**
     * Index of the segment waiting for an edit, or -1 for none; applyPendingEdit consumes it
     * together with pendingText.
     */
    public int pendingEditIndex = -1;
    public String pendingText;
    /**
     * True while a submitPrompt task runs; it blocks a second submit and disables the paste and
     * reset buttons.
     */
    public boolean saving;
    /**
     * True only while bindList runs inside focusPendingEditor, and cleared in a finally block.
     */
    public boolean applyingEdit;
    /**
     * When set, onSaveResult either reopens the inline editor with the failure status or closes
     * the editor once no further save is queued.
     */
    public boolean reopenEditorPending;
    public int pendingStatus = STATUS_CLEAR;
    /**
     * Like reopenEditorPending, but for the edit dialog held in dialogView.
     */
    public boolean replaceDialogPending;
    /**
     * When true, finish returns only EXTRA_RESULT_DISABLED and no prompt list.
     */
    public boolean resultDisabled;
    /**
     * Stops a second onResume from posting resumeTask again before onPause clears the flag.
     */
    public boolean resumeScheduled;
    /**
     * Set first in onDestroy; renderPrompts, the dialogs and onSaveResult check it and skip UI
     * work.
     */
    public boolean destroyed;
    /**
     * One helper shared by inline edits, whereas renderPrompts creates a new helper on each call.
     */
    public final WelcomePromptsHelper editCallbacks = new WelcomePromptsHelper(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_prompts_page);
        // Pads the root view by the top window inset.
        InsetsUtils.applyTopInset(this, R.id.welcome_prompts_page_root);
        authStore = new CommercialCredentialStore(this);
        RequestBuilder merchant = authStore.getMerchant();
        authToken = merchant.isReady() ? (String) merchant.method : "";
        Intent intent = getIntent();
        String intentBackendUrl = intent.getStringExtra(EXTRA_BACKEND_URL);
        // A non-blank extra wins after trimming; a null or blank one falls back to the URL
        // resolved from stored runtime config.
        backendUrl = intentBackendUrl == null || intentBackendUrl.trim().isEmpty()
                ? LiveHelpers.resolveBackendBaseUrl(this, new RuntimeStore(this).readBackendConfig().text)
                : intentBackendUrl.trim();
        String intentLiveSlotId = intent.getStringExtra(EXTRA_LIVE_SLOT_ID);
        liveSlotId = intentLiveSlotId != null ? intentLiveSlotId.trim() : "";
        int maxChars = intent.getIntExtra(EXTRA_MAX_CHARS, 30);
        ArrayList<String> initialPrompts;
        // After recreation the saved persisted list replaces the launch extra, so prompts that
        // were shown but never saved are lost.
        if (savedInstanceState != null) {
            initialPrompts = savedInstanceState.getStringArrayList(STATE_PREVIEW_PROMPTS);
        } else {
            initialPrompts = intent.getStringArrayListExtra(EXTRA_PROMPTS);
        }
        // A null list becomes empty, and a limit of 0 or -5 becomes 30.
        promptState = new PromptDeck(
                maxChars > 0 ? maxChars : 30,
                intent.getStringExtra(EXTRA_DEFAULT_TEXT),
                initialPrompts == null ? new ArrayList<>() : initialPrompts);
        resourceHolder = HttpClientFactory.defaultClient;
        resourceLoader = new ApiClient3(resourceHolder);
        executor = Executors.newSingleThreadExecutor();
        rootView = findViewById(R.id.welcome_prompts_page_root);
        // The listener is bound before the check below, so it is set even on the early-finish
        // path.
        findViewById(R.id.view_url_button).setOnClickListener(
                new PasteClickListener(this, 0));
        // Without a token or slot id the page is never drawn; finish still sets a result because
        // promptState already exists.
        if (authToken.isEmpty() || liveSlotId.isEmpty()) {
            finish();
            return;
        }
        renderPrompts();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The promptState check guards against onCreate having stopped before the deck was built.
        if (promptState != null && !resumeScheduled) {
            resumeScheduled = true;
            mainHandler.postDelayed(resumeTask, RESUME_SYNC_DELAY_MS);
        }
    }

    @Override
    public final void onPause() {
        resumeScheduled = false;
        mainHandler.removeCallbacks(resumeTask);
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (promptState != null) {
            // Saves allItems rather than items, so only what was last persisted survives
            // recreation.
            ArrayList<String> previewPrompts = new ArrayList<>(Collections.unmodifiableList(promptState.allItems));
            outState.putStringArrayList(STATE_PREVIEW_PROMPTS, previewPrompts);
        }
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        resumeScheduled = false;
        mainHandler.removeCallbacks(resumeTask);
        // Dismisses any open dialog and clears the editor fields before teardown.
        resetEditor();
        // When a chained save is running, the executor and client stay alive; onSaveResult shuts
        // them down later, once it sees destroyed set and loaded false.
        boolean loadIssued = promptState != null && promptState.loaded;
        // Keep the executor alive while a save is still queued
        if (!loadIssued) {
            if (executor != null) {
                executor.shutdown();
            }
            ActivityHelper.shutdownClient(resourceHolder);
        }
        super.onDestroy();
    }

    @Override
    public final void finish() {
        // The disabled result takes priority over the prompt list.
        if (resultDisabled) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_DISABLED, true));
        } else if (promptState != null) {
            PromptDeck state = promptState;
            // While a queued save runs (loaded), the caller gets the list being saved (items);
            // otherwise it gets the last persisted list.
            ArrayList<String> visiblePrompts = new ArrayList<>(state.loaded
                    ? Collections.unmodifiableList(state.items)
                    : Collections.unmodifiableList(state.allItems));
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT_PROMPTS, visiblePrompts));
        }
        super.finish();
    }

    public final void renderPrompts() {
        // Does nothing after onDestroy.
        if (destroyed) return;
        // Clamps the pager index; for example, with 3 prompts an index of 3 becomes 0, and with no
        // prompts it stays 0.
        if (selectedIndex >= Collections.unmodifiableList(promptState.items).size()) {
            selectedIndex = 0;
        }
        View view = rootView;
        PromptDeck state = promptState;
        int index = selectedIndex;
        WelcomePromptsHelper callbacks = new WelcomePromptsHelper(this);
        Pattern pattern = PromptAnimator.commaPattern;
        Context context = view.getContext();
        List<String> prompts = Collections.unmodifiableList(state.items);
        int size = prompts.size();
        PromptAnimator.bindPager(view, prompts, index);
        TextView hintView = view.findViewById(R.id.welcome_prompts_hint_text);
        CharSequence hint;
        // An empty list shows a plain hint; otherwise the styled hint is used with its bold spans
        // recolored.
        if (size == 0) {
            hint = context.getString(R.string.welcome_prompts_empty_hint);
        } else {
            CharSequence text = context.getText(R.string.welcome_prompts_hint);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int color = context.getColor(R.color.welcome_prompts_highlight);
            // Give the bold parts of the hint the highlight color
            for (StyleSpan span : builder.getSpans(0, builder.length(), StyleSpan.class)) {
                builder.setSpan(new ForegroundColorSpan(color), builder.getSpanStart(span), builder.getSpanEnd(span),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            hint = builder;
        }
        hintView.setText(hint);
        View listHeader = view.findViewById(R.id.welcome_prompts_list_header);
        ViewGroup promptList = view.findViewById(R.id.welcome_prompts_list);
        // The header and list are hidden when there are no prompts.
        listHeader.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
        promptList.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.welcome_prompts_count_text))
                .setText(context.getString(R.string.welcome_prompts_count, size));
        TextView noticeView = view.findViewById(R.id.welcome_prompts_notice_text);
        // The deck's pageIndex is the number in the notice, which is shown only when it is
        // positive and prompts exist; onSaveResult resets it to 0 on failure.
        int noticeCount = state.pageIndex;
        noticeView.setVisibility(noticeCount > 0 && size > 0 ? View.VISIBLE : View.GONE);
        noticeView.setText(context.getString(R.string.welcome_prompts_notice, noticeCount));
        LayoutInflater inflater = LayoutInflater.from(context);
        int itemSpacing = context.getResources().getDimensionPixelSize(R.dimen.welcome_prompt_item_spacing);
        // Reuse existing rows, adding or removing until they match the prompt count
        while (promptList.getChildCount() > size) {
            promptList.removeViewAt(promptList.getChildCount() - 1);
        }
        // Rows are inflated straight into promptList (attachToRoot true), so the child count grows
        // on each pass.
        while (promptList.getChildCount() < size) {
            inflater.inflate(R.layout.welcome_prompt_item, promptList, true);
        }
        for (int i = 0; i < size; i++) {
            View item = promptList.getChildAt(i);
            String prompt = prompts.get(i);
            // The first row has no divider and no top padding; every later row gets the divider
            // drawable and itemSpacing as top padding.
            if (i == 0) {
                item.setBackground(null);
            } else {
                item.setBackgroundResource(R.drawable.welcome_prompt_item_divider);
            }
            item.setPaddingRelative(0, i == 0 ? 0 : itemSpacing, 0, 0);
            ((TextView) item.findViewById(R.id.welcome_prompt_item_text)).setText(prompt);
            // The default badge shows on a row whose text equals the deck's title.
            item.findViewById(R.id.welcome_prompt_item_default_badge)
                    .setVisibility(i >= 0 && i < state.items.size()
                            && AudioUtils.equalsNonNull(state.items.get(i), state.title)
                            ? View.VISIBLE : View.GONE);
            View deleteButton = item.findViewById(R.id.welcome_prompt_item_delete_button);
            // The accessibility label is the delete string, a fullwidth colon, then the prompt
            // text.
            deleteButton.setContentDescription(context.getString(R.string.welcome_prompt_delete) + "\uff1a" + prompt);
            // Tapping the row passes action 0 for index i, and the delete button passes action 1.
            item.setOnClickListener(new WelcomePromptClickListener(callbacks, i, 0));
            deleteButton.setOnClickListener(new WelcomePromptClickListener(callbacks, i, 1));
        }
        View statusBar = view.findViewById(R.id.welcome_prompts_status_bar);
        TextView statusText = view.findViewById(R.id.welcome_prompts_status_text);
        // Status ordinals 1, 2 and 3 show the failed, conflict and unavailable messages; any other
        // value hides the bar.
        int status = EnumOrdinals.ordinal(state.state);
        if (status == 1) {
            statusBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.welcome_prompts_status_failed);
        } else if (status == 2) {
            statusBar.setVisibility(View.VISIBLE);
            statusText.setText(context.getText(R.string.welcome_prompts_status_conflict));
        } else if (status == 3) {
            statusBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.welcome_prompts_status_unavailable);
        } else {
            statusBar.setVisibility(View.GONE);
        }
        View addButton = view.findViewById(R.id.welcome_prompts_add_button);
        View restoreButton = view.findViewById(R.id.welcome_prompts_restore_button);
        // Add and restore are bound again on each render, with the new callbacks helper.
        addButton.setOnClickListener(new WelcomeClickListener(callbacks, 0));
        restoreButton.setOnClickListener(new WelcomeClickListener(callbacks, 1));
    }

    public static void showAddPrompt(WelcomePromptsActivity activity) {
        // Only one dialog at a time: activeDialog must be null, and resetEditor is what nulls it
        // here.
        if (activity.activeDialog != null || activity.destroyed) {
            return;
        }
        ViewUtils.hideKeyboardForActivity(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.prompt_editor_dialog, null, false);
        // false leaves the soft-input mode unchanged for this dialog.
        final CancelableDialog dialog = activity.createPromptDialog(dialogView, false);
        activity.editorMode = EDITOR_MODE_ADD;
        activity.statusState = STATUS_CLEAR;
        activity.saving = false;
        // Starts a new request generation; submitPrompt captures the value current at submit time.
        activity.requestCounter++;
        // editorView must be set before updateEditorViews, which returns early while it is null.
        activity.editorView = dialogView;

        EditText input = dialogView.findViewById(R.id.prompt_editor_input);
        ActivityHelper.focusOnClick(dialogView.findViewById(R.id.prompt_editor_input_shell), input);
        input.addTextChangedListener(new FormTextWatcher(8,
                new CallbackAdapter(activity, 11, dialogView)));
        dialogView.findViewById(R.id.prompt_editor_paste_button).setOnClickListener(new PasteClickListener(activity, 1));
        dialogView.findViewById(R.id.prompt_editor_reset_button).setOnClickListener(new ClickHandler2(activity, input, 0));
        dialogView.findViewById(R.id.prompt_editor_confirm_button).setOnClickListener(new ClickHandler2(activity, input, 1));
        activity.updateEditorViews();
        // Recorded before show so that a second open attempt is rejected at once.
        activity.activeDialog = dialog;
        dialog.show();
    }

    public final CancelableDialog createPromptDialog(View dialogView, boolean shouldAdjustResize) {
        CancelableDialog dialog = ViewUtils.createBottomSheet(this, dialogView);
        Window window = dialog.getWindow();
        if (window != null && shouldAdjustResize) {
            // Clears only the soft-input state bits and sets ALWAYS_VISIBLE, keeping the adjust
            // bits, and only when the flag is true and a window exists.
            window.setSoftInputMode(window.getAttributes().softInputMode
                    & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        ViewUtils.wrapWindowCallback(window);
        // Dismiss listener bound to this activity and this dialog.
        dialog.setOnDismissListener(new DismissClearer(this, dialog, 8));
        return dialog;
    }

    public final void updateEditorViews() {
        View view = editorView;
        // Does nothing once resetEditor has cleared editorView.
        if (view == null) return;
        int mode = editorMode;
        int status = statusState;
        boolean busy = saving;
        Pattern pattern = PromptAnimator.commaPattern;
        view.getContext();
        // Add mode shows the intro, tips and reset button and hides the input shell and confirm
        // button; every other mode shows the reverse.
        boolean adding = mode == EDITOR_MODE_ADD;
        view.findViewById(R.id.prompt_editor_intro).setVisibility(adding ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.prompt_editor_tips).setVisibility(adding ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.prompt_editor_reset_button).setVisibility(adding ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.prompt_editor_input_shell).setVisibility(adding ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.prompt_editor_confirm_button).setVisibility(adding ? View.GONE : View.VISIBLE);
        View statusBar = view.findViewById(R.id.prompt_editor_status_bar);
        TextView statusText = view.findViewById(R.id.prompt_editor_status_text);
        // Ordinals 1 to 4 pick the error, invalid, unavailable or too-long message; any other
        // value hides the bar.
        int statusOrdinal = EnumOrdinals.ordinal(status);
        if (statusOrdinal == 1) {
            statusBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.prompt_editor_status_error);
        } else if (statusOrdinal == 2) {
            statusBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.prompt_editor_status_invalid);
        } else if (statusOrdinal == 3) {
            statusBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.prompt_editor_status_unavailable);
        } else if (statusOrdinal == 4) {
            statusBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.prompt_editor_status_too_long);
        } else {
            statusBar.setVisibility(View.GONE);
        }
        View pasteButton = view.findViewById(R.id.prompt_editor_paste_button);
        // While saving, paste and reset are disabled, and the confirm button is updated through
        // updateConfirmButton.
        boolean idle = !busy;
        pasteButton.setEnabled(idle);
        view.findViewById(R.id.prompt_editor_reset_button).setEnabled(idle);
        PromptAnimator.updateConfirmButton(view, busy);
    }

    public final void focusPendingEditor() {
        View view = promptListView;
        // Needs both the list view and the edit state, and skips after destroy.
        if (view == null || editState == null || destroyed) return;
        applyingEdit = true;
        try {
            PromptAnimator.bindList(view, editState, pendingEditIndex, pendingText, reopenEditorPending, pendingStatus, editCallbacks);
        } finally {
            applyingEdit = false;
        }
        // Focuses the edit field of the pending tile; a null tile (index past the children) is
        // skipped.
        if (pendingEditIndex >= 0) {
            ViewGroup list = view.findViewById(R.id.prompt_list);
            View tile = list.getChildAt(pendingEditIndex);
            if (tile != null) {
                EditText edit = tile.findViewById(R.id.prompt_edit_input);
                edit.requestFocus();
                // The runnable is posted so it runs after the focus request has been handled.
                edit.post(new TaskRunnable(23, edit));
            }
        }
    }

    public final void submitPrompts(ArrayList<String> prompts) {
        if (prompts == null) return;
        // Both lists are copied now, so later changes to the caller's list or to allItems do not
        // reach the queued task.
        ArrayList<String> submittedPrompts = new ArrayList<>(prompts);
        ArrayList<String> persistedPrompts = new ArrayList<>(Collections.unmodifiableList(promptState.allItems));
        try {
            executor.execute(new ActionTask(this, submittedPrompts, persistedPrompts, 11));
        } catch (RejectedExecutionException ex) {
            onSaveResult(null, 2);
        }
    }

    public final void submitPrompt(final String text) {
        // Ignored while a save runs or when no editor is open.
        if (saving || editorView == null) return;
        // Counts code points, not chars; for example, 20001 code points sets status 5 and starts
        // no work.
        int textCharLength = AudioUtils.codePointLength(text);
        if (textCharLength > 20000) {
            statusState = 5;
            updateEditorViews();
            return;
        }
        saving = true;
        statusState = STATUS_CLEAR;
        updateEditorViews();
        // The request id and the deck's id are captured now and passed to the task.
        final int requestId = requestCounter;
        final int locks = promptState.id;
        try {
            executor.execute(new ResultRunnable(this, text, locks, requestId, 11));
        } catch (RejectedExecutionException ex) {
            saving = false;
            statusState = 4;
            updateEditorViews();
        }
    }

    public final void onSaveResult(List<String> savedPrompts, int status) {
        ArrayList<String> pendingPrompts = null;
        // On success the persisted list becomes the saved one and loaded is cleared before the
        // queue is checked.
        if (savedPrompts != null) {
            PromptDeck state = promptState;
            state.loaded = false;
            state.allItems = PromptDeck.copyList(savedPrompts);
            ArrayList<String> queued = state.pendingItems;
            if (queued != null) {
                // Another save was queued while this one ran; send it next
                state.pendingItems = null;
                state.loaded = true;
                pendingPrompts = queued;
            } else {
                // With no queued save, the shown list becomes the saved list; with one queued, the
                // queued list stays shown.
                state.items = PromptDeck.copyList(savedPrompts);
            }
            if (!destroyed) {
                // Records the saved list as the result now; finish overwrites it with the current
                // list.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(
                        EXTRA_RESULT_PROMPTS, new ArrayList<>(savedPrompts)));
            }
            if (pendingPrompts != null) {
                submitPrompts(pendingPrompts);
            }
        } else {
            // On failure the shown list reverts to the last persisted one, the queue is dropped,
            // and a status of 0 or 1 becomes 2 while others are kept (for example, 3 stays 3).
            PromptDeck state = promptState;
            state.loaded = false;
            state.pendingItems = null;
            state.items = PromptDeck.copyList(state.allItems);
            state.pageIndex = 0;
            state.state = status != 0 && status != 1 ? status : 2;
        }
        // After destroy the same shutdown rule as onDestroy applies, and no UI is touched.
        if (destroyed) {
            if (!promptState.loaded) {
                if (executor != null) {
                    executor.shutdown();
                }
                ActivityHelper.shutdownClient(resourceHolder);
            }
            return;
        }
        // After a failed save the edit dialog becomes cancelable again and shows the state; after
        // a success with nothing queued the editor is closed.
        if (replaceDialogPending && dialogView != null) {
            if (savedPrompts == null) {
                replaceDialogPending = false;
                if (activeDialog != null) {
                    activeDialog.setCancelable(true);
                }
                PromptAnimator.bindEditorState(promptState.id, promptState.state, dialogView, false);
            } else if (!promptState.loaded) {
                resetEditor();
            }
        }
        // After a failed save the inline editor is rebound with the failure status; after a
        // success with nothing queued the editor is closed.
        if (reopenEditorPending) {
            if (savedPrompts == null) {
                reopenEditorPending = false;
                pendingStatus = status;
                if (activeDialog != null) {
                    activeDialog.setCancelable(true);
                }
                focusPendingEditor();
            } else if (!promptState.loaded) {
                resetEditor();
            }
        }
        renderPrompts();
    }

    public final void resetEditor() {
        // Every editor field is cleared before dismiss; with no dialog open, this only resets the
        // fields.
        Dialog dialog = activeDialog;
        activeDialog = null;
        editorView = null;
        promptListView = null;
        editState = null;
        pendingEditIndex = -1;
        pendingText = null;
        reopenEditorPending = false;
        pendingStatus = STATUS_CLEAR;
        replaceDialogPending = false;
        dialogView = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static boolean shouldSaveText(int editorMode, String original, String normalized) {
        // True only for mode 1 or 2 with non-empty text that differs from the original; for
        // example, mode 2 with "a" changed to "b" gives true, and unchanged text gives false.
        return editorMode != 3 && (editorMode == 2 || editorMode == EDITOR_MODE_ADD)
                && !normalized.isEmpty()
                && !normalized.equals(original);
    }

    public static int applyPendingEdit(WelcomePromptsActivity activity) {
        TextSegmentQueue state = activity.editState;
        int index = activity.pendingEditIndex;
        String text = activity.pendingText;
        // The pending edit is consumed before the checks, so it is applied at most once.
        activity.pendingEditIndex = -1;
        activity.pendingText = null;
        // Returns -1 when there is no edit state, no pending index or no text.
        if (state == null || index < 0 || text == null) {
            return -1;
        }
        ArrayList<CustomerStatusHolder> items = state.items;
        if (index >= 0 && index < items.size()) {
            CustomerStatusHolder segment = items.get(index);
            // A segment with status 4 is left unchanged, and its index is returned.
            if (segment.status != 4) {
                String sanitized = AudioUtils.sanitizeText(text);
                // An edit that leaves no text removes the segment
                if (sanitized.isEmpty()) {
                    items.remove(index);
                    return index;
                }
                // The segment is replaced by a split built with the deck's id, and -1 is returned;
                // a removal instead returns the removed index, for example 2.
                items.set(index, TextSegmentQueue.splitSegment(segment, sanitized, activity.promptState.id));
                return -1;
            }
        }
        // An index past the end of the list is also returned unchanged.
        return index;
    }

    public static void showEditPrompt(WelcomePromptsActivity activity, int index) {
        // Same single-dialog rule as showAddPrompt.
        if (activity.activeDialog != null || activity.destroyed) {
            return;
        }
        List<String> items = Collections.unmodifiableList(activity.promptState.items);
        // An index past the end is ignored; a negative index opens the create variant with empty
        // text.
        if (index >= items.size()) {
            return;
        }
        ViewUtils.hideKeyboardForActivity(activity);
        boolean editing = index >= 0;
        String sourceText = editing
                ? items.get(index)
                : "";
        // The deck's id value is the code-point limit for the filter, the counter and the save
        // listener.
        int currentMax = activity.promptState.id;
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.prompt_title_dialog, null, false);
        EditText input = dialogView.findViewById(R.id.prompt_title_input);
        CancelableDialog dialog = activity.createPromptDialog(dialogView, true);
        Pattern pattern = PromptAnimator.commaPattern;
        ((TextView) dialogView.findViewById(R.id.prompt_title_dialog_title))
                .setText(editing
                        ? R.string.sort_auto_column_title_edit
                        : R.string.sort_auto_column_title_create);
        EditText titleInput = dialogView.findViewById(R.id.prompt_title_input);
        titleInput.setFilters(new InputFilter[]{
                new MaxCodePointsFilter(currentMax)
        });
        ActivityHelper.setMaxLines(titleInput, 3);
        TextView counter = dialogView.findViewById(R.id.prompt_title_counter);
        // The hint gets a hanging indent as wide as the counter text, and the same width is stored
        // in a tag on the input.
        int hintIndent = (int) Math.ceil(
                counter.getPaint().measureText(String.valueOf(counter.getText())));
        SpannableString hint = new SpannableString(String.valueOf(dialogView.getContext().getString(
                R.string.sort_auto_column_title_hint)));
        hint.setSpan(new HangingIndentSpan(hintIndent, 0), 0,
                hint.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        titleInput.setHint(hint);
        titleInput.setTag(R.id.prompt_title_counter, hintIndent);
        // Text is set only when it differs, and the caret is then placed at the end.
        if (!sourceText.equals(titleInput.getText().toString())) {
            titleInput.setText(sourceText);
            titleInput.setSelection(titleInput.getText().length());
        }
        PromptAnimator.updateInputState(dialogView, currentMax);

        input.addTextChangedListener(new FormTextWatcher(8,
                new WelcomeInsetsListener(dialogView, currentMax)));
        ActivityHelper.focusOnClick(dialogView.findViewById(R.id.prompt_title_input_shell), input);
        dialogView.findViewById(R.id.prompt_title_counter).setOnClickListener(
                new ClearTextClickListener(input, 1));
        input.setOnEditorActionListener(new EditorActionHandler2(dialogView, 5));
        // The save listener gets the limit, the mode, the original text and this dialog.
        dialogView.findViewById(R.id.prompt_title_confirm_button).setOnClickListener(
                new PromptSaveClickListener(activity, input,
                        currentMax, editing, sourceText, dialog, dialogView));
        // Both fields are stored because onSaveResult's replace-dialog branch needs dialogView.
        activity.activeDialog = dialog;
        activity.dialogView = dialogView;
        dialog.show();
        input.requestFocus();
        // Posted after requestFocus, the same as in focusPendingEditor.
        input.post(new TaskRunnable(23, input));
    }
}
