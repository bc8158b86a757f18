package com.obtaza.ailive;

import app.live.HttpClientFactory;
import app.util.EnumOrdinals;
import app.live.ActivityHelper;

import app.common.RowCallback;
import app.live.AiScriptActivityTask;
import app.live.AiScriptDismissListener;
import app.live.AiScriptLoader;
import app.live.AiScriptTask;
import app.live.ActionClickListener;
import app.live.ActionClickListener4;
import app.live.BackPressHandler;
import app.live.CachePolicy;
import app.live.CacheStore;
import app.live.CancelableDialog;
import app.live.CommercialCredentialStore;
import app.live.ContactQrCache;
import app.live.DialogDismissListener;
import app.live.DismissClickListener;
import app.live.DistributorInfo;
import app.live.DispatchTask;
import app.live.DraftRecoveryStore;
import app.live.Entitlement;
import app.live.FileCacheEntry;
import app.live.InsetsUtils;
import app.live.LiveHelpers;
import app.live.MerchantQuotaClient;
import app.live.ApiClient3;
import app.live.ProbeAndApplyTask;
import app.live.RecoveredDraft;
import app.live.RecoveryTracker;
import app.live.RequestBuilder;
import app.live.RunOnChangeWatcher;
import app.live.ScriptApplyClickListener;
import app.live.ScriptRepository;
import app.live.SettingRow;
import app.live.SpanHighlighter;
import app.live.SubscriptionStatus;
import app.live.SyncSnapshot;
import app.live.ViewUtils;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen for generating and editing an AI script; its workers, dialogs and pending poll are all
 * released in onDestroy.
 */
public final class AiScriptActivity extends AppCompatActivity {
	public static final int DEFAULT_MODE = 0;
	private static final int PROMPT_MAX_LENGTH = 2000;
	private static final int SCRIPT_MAX_LENGTH = 20_000;
	public ExecutorService worker, saveWorker;
	public CommercialCredentialStore sessionStore;
	public OkHttpClient database;
	public final RecoveryTracker state = new RecoveryTracker();
	public RequestBuilder account;
	public ApiClient3 apiClient;
	public MerchantQuotaClient cloudSync;
	public DraftRecoveryStore scriptBackend;
	public ScriptRepository repository;
	public FileCacheEntry stateHolder;
	public CancelableDialog infoDialog;
	public AlertDialog confirmDialog;
	public EditText promptInput, scriptInput;
	public View rootView;
	public Long countdownSeconds;
	public String backendUrl = "", candidateId = "", baseText = "";
	public String noticeTitle, noticeText;
	/** The create key of the slot a send makes, and the prompt and script it was made for. */
	public String pendingTitle, pendingSlotId;
	public boolean busy, promptFilled, warningShown, updatingText, finishing;
	public int activeIndex = -1, lastState, generation, requestCounter;
	public Boolean lastPushedFlag;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final AiScriptActivityTask pollRunnable = new AiScriptActivityTask(this, 0);

	/**
	 * Requires sessionStore to be set, which happens in onCreate; an empty token or backend URL
	 * blocks every request.
	 */
	public final boolean canSubmit() {
		return account != null && account.isReady() && !sessionStore.getToken().isEmpty() && !backendUrl.isEmpty();
	}

	public final void refreshState() {
		// Drops any queued poll first so a refresh never runs alongside an older scheduled one.
		mainHandler.removeCallbacks(pollRunnable);
		if (account != null) {
			RequestBuilder latest = sessionStore.getMerchant();
			// A cleared token or a different merchant method means the session changed, so the
			// screen closes instead of showing stale data.
			if (sessionStore.getToken().isEmpty() || !((String) account.method).equals((String) latest.method)) {
				finishing = true;
				finish();
				return;
			}
		}
		Executor ownerExecutor = worker;
		if (ownerExecutor != null && canSubmit()) {
			// Each dispatch takes a fresh request id from the shared counter.
			int nextRequestId = ++requestCounter;
			String method = (String) account.method;
			ownerExecutor.execute(new DispatchTask(this, method, nextRequestId, 0));
			return;
		}
		// Reached when submission is blocked or the worker is gone; only the blocked case updates
		// the view.
		if (!canSubmit()) {
			RecoveryTracker tracker = state;
			// retryPending is set only while no attempt has been loaded.
			if (tracker.attempt == null) {
				tracker.retryPending = true;
			}
			View root = rootView;
			String message = getString(2131887310, getString(2131887064));
			((TextView) root.findViewById(2131361886)).setText(message);
			renderState();
		}
	}

	public final void submitThen(boolean force, Runnable followUp) {
		final Executor ownerExecutor = worker;
		// Ignored while busy, after onDestroy has cleared the worker, or when submission is
		// blocked.
		if (busy || ownerExecutor == null || !canSubmit())
			return;
		final int requestId = ++requestCounter;
		// Captures the generation at submit time; onConfirmExit bumps it afterwards.
		final int operationGeneration = generation;
		mainHandler.removeCallbacks(pollRunnable);
		busy = true;
		// The countdown is cleared so the next render does not show a stale value while busy.
		countdownSeconds = null;
		renderState();
		final String method = (String) account.method;
		AiScriptLoader task = new AiScriptLoader(this, method, requestId, operationGeneration,
				force, followUp);
		ownerExecutor.execute(task);
	}

	/**
	 * Key for the draft store; needs account to be non-null.
	 */
	public final SyncSnapshot buildCandidate(String method) {
		RequestBuilder latest = account;
		return new SyncSnapshot(this.sessionStore.getUsername(), (String) latest.buffer, (String) latest.method,
				"ai-script", "candidate", method, method, "");
	}

	public final void renderState() {
		int current = state.currentState();
		// A warning only survives while the state still equals lastState.
		if (warningShown && current != lastState)
			warningShown = false;
		View view = rootView;
		ViewUtils.setOptionalVisibility(view, 2131361936, current == 2);
		ViewUtils.setOptionalVisibility(view, 2131361934, current == 3);
		ViewUtils.setOptionalVisibility(view, 2131361938, current == 4);
		ViewUtils.setOptionalVisibility(view, 2131361937, current == 6);
		ViewUtils.setOptionalVisibility(view, 2131361935, current == 5);
		ViewUtils.setOptionalVisibility(view, 2131361899, current == 3 || current == 4 || current == 5 || current == 6);
		ViewUtils.setOptionalVisibility(view, 2131361896, current == 5 || current == 6);
		ViewUtils.setOptionalVisibility(view, 2131361898, current == 5);
		ViewUtils.setOptionalVisibility(view, 2131361894, current == 6);
		ViewUtils.setOptionalVisibility(view, 2131361895, current == 4);
		ViewUtils.setOptionalVisibility(view, 2131361897, current != 4);
		Entitlement entry = state.attempt;
		// With no attempt loaded, 3600 seconds is used as the limit.
		long maxSeconds = entry == null ? 3600L : entry.maxSeconds;
		// Fill in the panel that belongs to the current state.
		switch (EnumOrdinals.ordinal(current)) {
		case 2: {
			if (!this.promptFilled && state.attempt != null) {
				this.promptFilled = true;
				if (state.awaitingStart && ViewUtils.textOrEmpty(this.promptInput).isEmpty())
					this.promptInput.setText(state.currentTitle());
			}
			String text = ViewUtils.textOrEmpty(this.promptInput);
			View root = rootView;
			int len = state.classifyInput(text);
			String countdownText = null;
			if (!state.isFlagged()) {
				CacheStore leaseInfo;
				// Lease hours and minutes take precedence; countdownSeconds is only a fallback.
				if (stateHolder != null && (leaseInfo = (CacheStore) stateHolder.target) != null)
					countdownText = getString(2131886516, new Object[] {
							getString(2131886555, (int) Math.max(0,
									leaseInfo.hours), (int) Math.max(
									0, leaseInfo.minutes)) });
				if (countdownText == null && countdownSeconds != null) {
					long sec = Math.max(0L, countdownSeconds);
					// For 5430 seconds: 5430 / 3600 = 1 hour, and 5430 % 3600 = 1830, / 60 = 30
					// minutes.
					long hours = sec / 3600L, minutes = sec % 3600L / 60L;
					countdownText = getString(2131886516, new Object[] {
							getString(2131886555, (int) Math.max(0, hours),
									(int) Math.max(0, minutes)) });
				}
			}
			boolean retryPending = warningShown;
			boolean flagged = state.isFlagged();
			Entitlement acct = state.attempt;
			boolean isTrial = acct != null && acct.trial;
			Context ctx = root.getContext();
			// The prompt is not length-filtered; going over 2000 characters only restyles the
			// counter and shows a warning.
			boolean excessive = text != null && text.length() > PROMPT_MAX_LENGTH;
			TextView counter = root.findViewById(2131361877);
			counter.setText(
					ctx.getString(2131886530, new Object[] { Integer.valueOf(text.length()), Integer.valueOf(2000) }));
			counter.setTextColor(ctx.getColor(excessive ? 2131100564 : 2131100576));
			counter.setTypeface(Typeface.DEFAULT, excessive ? 1 : 0);
			root.findViewById(2131361913).setBackgroundResource(excessive ? 2131230867 : 2131231033);
			ViewUtils.setOptionalVisibility(root, 2131361932, excessive);
			// Classification 3 is treated as exhausted, and 2 disables the action button.
			boolean isExhausted = (len == 3);
			View title = root.findViewById(2131361876);
			SettingRow note;
			if (flagged && !isExhausted) {
				String label = ctx.getString(2131886545);
				String hint = ctx.getString(2131886547);
				String usage = isTrial
						? ctx.getString(2131886546,
								new Object[] { LiveHelpers.formatDuration(ctx, maxSeconds) })
						:
						null;
				note = new SettingRow(true, false, false, label, hint, null, usage, true);
			} else {
				String maxText = LiveHelpers.formatDuration(ctx, maxSeconds);
				if (isExhausted) {
					String label = ctx.getString(2131886576, new Object[] { maxText });
					String hint = ctx.getString(2131886575);
					note = new SettingRow(false, true, false, label, null, countdownText, hint, false);
				} else {
					note = SettingRow.of(ctx.getString(2131886529,
							new Object[] { maxText }),
							maxText, countdownText);
				}
			}
			ViewUtils.bindSettingRow(title, note);
			ViewUtils.setOptionalVisibility(root, 2131361929, retryPending && !isExhausted);
			TextView renewTarget = root.findViewById(2131361897);
			renewTarget.setText(isExhausted ? 2131886528 : 2131886577);
			renewTarget.setEnabled(len != 2);
			// This later call wins, so the button is also disabled while busy.
			findViewById(2131361897).setEnabled(!this.busy && this.state.classifyInput(text) != 2);
			break;
		}
		case 3: {
			View root = rootView;
			Context ctx = root.getContext();
			((TextView) root.findViewById(2131361903)).setText(LiveHelpers.highlight(ctx, ctx.getString(2131886581),
					ctx.getString(2131886582), 0));
			break;
		}
		case 4: {
			Entitlement pending = this.state.attempt;
			if (pending != null && pending.request != null && pending.request.isReady()) {
				RequestBuilder active = pending.request;
				String source = (String) active.method, draftText = (String) active.body;
				// The editor is refilled only when the candidate changes, so renders don't
				// overwrite the user's edits.
				if (!source.equals(this.candidateId)) {
					this.candidateId = source;
					this.baseText = draftText;
					// updatingText is true only while the editor is being filled from code.
					this.updatingText = true;
					this.scriptInput.setText(draftText);
					RecoveredDraft snapshot = null;
					DraftRecoveryStore store = this.scriptBackend;
					if (store != null && this.account != null)
						try {
							// A failing draft load is ignored and the text from the request stays.
							snapshot = store.findByKey(buildCandidate(source));
						} catch (RuntimeException expected) {
						}
					if (snapshot != null) {
						String saved = snapshot.visibleText;
						// A stored draft replaces the request text only when it differs, and a
						// toast reports the restore.
						if (!saved.equals(draftText)) {
							scriptInput.setText(saved);
							Toast.makeText(this, 2131887425, Toast.LENGTH_SHORT).show();
						}
					}
					updatingText = false;
				}
			}
			View root = this.rootView;
			Entitlement currentAttempt = state.attempt;
			// Falls back to 3600 without a request, then to the request's entries, then to
			// maxSeconds.
			long charLimit = (currentAttempt == null || currentAttempt.request == null) ? 3600L
					: currentAttempt.request.entries == null
							? currentAttempt.maxSeconds
							: (Long) currentAttempt.request.entries;
			boolean renewingHere = state.attempt != null && state.attempt.request != null
					&& state.attempt.request
					.isReady()
					&& ((String) state.attempt.request.method)
							.equals(state.scriptKey);
			boolean restorePending = state.isFlagged();
			Context ctx = root.getContext();
			String quotaText = LiveHelpers.formatDuration(ctx, maxSeconds);
			((TextView) root.findViewById(2131361884)).setText(
					LiveHelpers.highlight(ctx, ctx.getString(2131886537), ctx.getString(2131886538), 2131100551));
			((TextView) root.findViewById(2131361879)).setText(charLimit <= 0
					? ctx.getString(renewingHere ? 2131886550 : 2131886551)
					:
					ctx.getString(renewingHere ? 2131886532 : 2131886533,
							LiveHelpers.formatDuration(ctx, charLimit)));
			TextView returnLink = root.findViewById(2131361896);
			if (restorePending)
				returnLink.setText(2131886552);
			else
				returnLink.setText(LiveHelpers.highlight(ctx, ctx.getString(2131886534, quotaText),
						ctx.getString(2131886535, quotaText), 2131100551));
			((TextView) root.findViewById(2131361897)).setText(2131886531);
			ViewUtils.updateSubmitButtons(rootView, ViewUtils.textOrEmpty(this.scriptInput),
					this.busy);
			break;
		}
		case 5: {
			View root = this.rootView;
			boolean warning = this.warningShown;
			boolean restorePending = this.state.isFlagged();
			Context ctx = root.getContext();
			ViewUtils.setOptionalVisibility(root, 2131361890, warning);
			String quotaText = LiveHelpers.formatDuration(ctx, maxSeconds);
			((TextView) root.findViewById(2131361887)).setText(
					LiveHelpers.highlight(ctx, ctx.getString(2131886540), ctx.getString(2131886541), 2131100591));
			TextView returnLink = root.findViewById(2131361896);
			if (restorePending)
				returnLink.setText(2131886553);
			else
				returnLink.setText(LiveHelpers.highlight(ctx, ctx.getString(2131886543, quotaText),
						quotaText, 2131100551));
			TextView actionButton = root.findViewById(2131361897);
			actionButton.setText(2131886539);
			actionButton.setEnabled(true);
			// These calls override the enable above, so both buttons are off while busy.
			findViewById(2131361897).setEnabled(!this.busy);
			findViewById(2131361894).setEnabled(!this.busy);
			break;
		}
		default:
			break;
		}
	}

	public final void schedulePoll() {
		// Removing first keeps at most one poll pending.
		mainHandler.removeCallbacks(pollRunnable);
		// No polling unless the lifecycle is at least RESUMED.
		if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) < 0)
			return;
		int current = state.currentState();
		// Polls every 3 s in state 4 and every 5 s in state 2; other states stop polling.
		if (current == 4)
			mainHandler.postDelayed(pollRunnable, 3000L);
		else if (current == 2)
			mainHandler.postDelayed(pollRunnable, 5000L);
	}

	public final void showErrorDialog(String code, String message) {
		AlertDialog d = LiveHelpers.showActivationDialog(this, this.backendUrl, 6, code, message);
		// confirmDialog keeps the previous dialog when none was shown.
		if (d != null)
			confirmDialog = d;
	}

	public final void showSubscriptionDialog(String prompt, boolean focusAmount, boolean validation) {
		// Only one info dialog at a time; a held dialog blocks a new one.
		if (this.infoDialog != null)
			return;
		boolean retryPending = state.isFlagged();
		Entitlement current = state.attempt;
		long baseLimit = current == null ? 3600L
				: current.unlimited ? 0L : current.maxSeconds;
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(2131558604, null, false);
		Entitlement poll = this.state.attempt;
		long pollLimit = poll == null ? 3600L : poll.maxSeconds;
		CacheStore leaseInfo = (CacheStore) (this.stateHolder == null ? null : this.stateHolder.target);
		Context ctx = view.getContext();
		TextView heading = view.findViewById(2131361875);
		heading.setText(focusAmount ? 2131886574 : 2131886527);
		TextView statusLine = view.findViewById(2131361874);
		statusLine.setText(focusAmount ? 2131886573 : 2131886526);
		TextView apiGroup = view.findViewById(2131361872);
		apiGroup.setText(focusAmount ? 2131886572 : 2131886525);
		View accessRow = view.findViewById(2131361871);
		SettingRow access;
		if (retryPending)
			access = SettingRow.of(ctx.getString(2131886549), ctx.getString(2131886547), null);
		else {
			String maxText = LiveHelpers.formatDuration(ctx, pollLimit);
			String gameText = ctx.getString(2131886524, new Object[] { maxText });
			String remainingText;
			if (leaseInfo != null) {
				// Remaining quota is floored at zero; a quota of 7200 s and a limit of 3600 s give
				// 3600 s, shown as 1 h 0 min.
				long remaining = Math.max(0L, leaseInfo.availableSeconds - Math.max(0L, pollLimit));
				long hours = remaining / 3600L, minutes = remaining % 3600L / 60L;
				remainingText = ctx.getString(2131886522,
						new Object[] { ctx.getString(2131886555,
								new Object[] { (int) Math.max(0, hours), (int) Math.max(0, minutes) }) });
			} else
				remainingText = ctx.getString(2131886523);
			access = SettingRow.of(gameText, maxText, remainingText);
		}
		ViewUtils.bindSettingRow(accessRow, access);
		CancelableDialog dialog = ViewUtils.createBottomSheet(this, view);
		dialog.setCancelable(true);
		view.findViewById(2131361870).setOnClickListener(new DialogDismissListener(dialog, 0));
		view.findViewById(2131361872)
				.setOnClickListener(new ScriptApplyClickListener(this, dialog, prompt, validation, baseLimit));
		this.infoDialog = dialog;
		dialog.setOnDismissListener(new AiScriptDismissListener(this, dialog, 0));
		dialog.show();
	}

	public final void startGeneration(String prompt, boolean forceRetry, long charLimit) {
		Executor ownerExecutor = worker;
		// Same guards as submitThen, so nothing starts while busy or after onDestroy.
		if (busy || ownerExecutor == null || !canSubmit())
			return;
		RecoveryTracker tracker = state;
		String startKey;
		if (forceRetry) {
			startKey = tracker.ensureDraftId(prompt);
		} else {
			startKey = tracker.ensureDraftId(prompt);
		}
		// draftStamp is written only when ensureDraftId left a draft id.
		if (tracker.draftId != null)
			tracker.draftStamp = charLimit;
		int operationGeneration = generation;
		++requestCounter;
		mainHandler.removeCallbacks(pollRunnable);
		busy = true;
		renderState();
		String method = (String) account.method;
		AiScriptTask task = new AiScriptTask(this, method, prompt, charLimit, startKey,
				operationGeneration);
		ownerExecutor.execute(task);
	}

	public final void syncFlagState(Entitlement entry) {
		ExecutorService service = saveWorker;
		if (backendUrl.isEmpty() || service == null || service.isShutdown())
			return;
		boolean unlimited = entry.unlimited;
		// Nothing is pushed when the flag matches the saved value or the last pushed one.
		if (unlimited == ActivityHelper.isScriptFree(this, backendUrl)
				|| Boolean.valueOf(unlimited).equals(lastPushedFlag))
			return;
		// Recorded before the task runs, so repeated calls with the same flag don't queue
		// duplicates even if the push fails.
		lastPushedFlag = Boolean.valueOf(unlimited);
		ProbeAndApplyTask task = new ProbeAndApplyTask(getApplicationContext(), database,
				backendUrl, unlimited);
		service.execute(task);
	}

	public final void setInputText(String text) {
		state.awaitingStart = true;
		// awaitingStart is set before the text so any listener sees it.
		promptInput.setText(text);
		// Marks the prompt as filled so the state-2 render does not replace it with the current
		// title.
		promptFilled = true;
	}

	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(2131558428);
		InsetsUtils.applyActivityInsets(this, 2131361933, 2131361899);
		ViewUtils.setupCloseButton(this, 2131361927);
		backendUrl = LiveHelpers.normalizeBaseUrl(getIntent().getStringExtra("aiScriptBackendUrl"));
		sessionStore = new CommercialCredentialStore(this);
		account = sessionStore.getMerchant();
		database = HttpClientFactory.defaultClient;
		repository = new ScriptRepository(database);
		apiClient = new ApiClient3(database);
		cloudSync = new MerchantQuotaClient(database);
		// Single-thread executors keep requests and draft saves each in submission order.
		worker = Executors.newSingleThreadExecutor();
		saveWorker = Executors.newSingleThreadExecutor();
		scriptBackend = new DraftRecoveryStore(this);
		rootView = findViewById(2131361933);
		promptInput = findViewById(2131361913);
		scriptInput = findViewById(2131361878);
		// Only the script editor is hard-capped, at 20000 characters.
		scriptInput.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(SCRIPT_MAX_LENGTH) });
		promptInput.addTextChangedListener(new RunOnChangeWatcher(0, new AiScriptActivityTask(this, 4)));
		scriptInput.addTextChangedListener(new RunOnChangeWatcher(0, new AiScriptActivityTask(this, 5)));
		findViewById(2131361867).setOnClickListener(new ActionClickListener(this, 0));
		findViewById(2131361885).setOnClickListener(new ActionClickListener(this, 1));
		findViewById(2131361897).setOnClickListener(new ActionClickListener(this, 2));
		findViewById(2131361898).setOnClickListener(new ActionClickListener(this, 3));
		findViewById(2131361894).setOnClickListener(new ActionClickListener(this, 4));
		findViewById(2131361895).setOnClickListener(new ActionClickListener(this, 5));
		getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this, 0));
		renderState();
		ContactQrCache.loadAsync(this, this.backendUrl, null);
	}

	@Override
	public final void onDestroy() {
		// Bumped first so the counter moves past every id issued before destruction.
		++requestCounter;
		// A null token removes every pending callback and message, not just the poll.
		mainHandler.removeCallbacksAndMessages(null);
		Dialog openInfoDialog = infoDialog;
		if (openInfoDialog != null) {
			openInfoDialog.dismiss();
			infoDialog = null;
		}
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		ActivityHelper.shutdownClient(database);
		if (worker != null) {
			worker.shutdownNow();
			// Nulled fields make later submit, start and sync calls return early.
			worker = null;
		}
		if (saveWorker != null) {
			saveWorker.shutdownNow();
			saveWorker = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		// The draft is persisted only when not finishing and currentState() is 5; failures are
		// ignored.
		if (!finishing && scriptBackend != null && account != null && !candidateId.isEmpty()
				&& state.currentState() == 5) {
			SyncSnapshot candidate = buildCandidate(candidateId);
			String current = ViewUtils.textOrEmpty(scriptInput);
			try {
				// Unchanged text removes any stored draft instead of saving a copy.
				if (current.equals(baseText))
					scriptBackend.removeMatching(candidate);
				else
					scriptBackend.saveDraft(candidate, current);
			} catch (RuntimeException ignored) {
			}
		}
		mainHandler.removeCallbacks(pollRunnable);
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		refreshState();
	}

	/**
	 * Removes the stored draft for the current candidate; without account or candidate it does
	 * nothing.
	 */
	public final void saveCandidate() {
		if (scriptBackend == null || account == null || candidateId.isEmpty())
			return;
		try {
			scriptBackend.removeMatching(buildCandidate(candidateId));
		} catch (RuntimeException ignored) {
		}
	}

	public final void onActionClicked(boolean acceptTerms) {
		String prompt = ViewUtils.textOrEmpty(promptInput);
		SubscriptionStatus status = (stateHolder == null) ? null : ((SubscriptionStatus) stateHolder.detail);
		RecoveryTracker tracker = this.state;
		int inputState = tracker.classifyInput(prompt);
		int inputState2;
		// Input classification 3 maps to 2 and 2 maps to 1; otherwise the account decides, and 0
		// becomes 6 when flagged outside a renewal, else 5.
		if (inputState == 3) {
			inputState2 = 2;
		} else if (inputState == 2) {
			inputState2 = 1;
		} else {
			inputState2 = tracker.classifyAccount(status);
			if (inputState2 == 0) {
				if (tracker.isFlagged() && !tracker.hasRecoverableAttempt())
					inputState2 = 6;
				else
					inputState2 = 5;
			}
		}
		// Without acceptTerms, results 3 to 6 first refresh with a follow-up task instead of
		// acting now.
		if (!acceptTerms && (inputState2 == 5
				|| inputState2 == 6
				|| inputState2 == 3
				|| inputState2 == 4)) {
			ViewUtils.hideKeyboardForActivity(this);
			submitThen(false, new AiScriptActivityTask(this, 3));
			return;
		}
		switch (EnumOrdinals.ordinal(inputState2)) {
		case 1:
			if (!acceptTerms) {
				// Uses the cached contact when present; otherwise it is loaded with a callback.
				DistributorInfo contact = ContactQrCache.findEntry(backendUrl);
				if (contact != null)
					ContactQrCache.showContactDialog(this, backendUrl, contact, null);
				else
					ContactQrCache.loadAsync(this, backendUrl, new RowCallback(1, this));
			}
			break;
		case 2:
			showErrorDialog("ACCOUNT_EXPIRED", getString(2131886135));
			break;
		case 3:
			showErrorDialog("ACCOUNT_NOT_ACTIVATED", getString(2131886136));
			break;
		case 4:
			showSubscriptionDialog(prompt, tracker.hasRecoverableAttempt(), false);
			break;
		case 5:
			Entitlement pending = tracker.attempt;
			// An unlimited entitlement is passed on as a limit of 0.
			long charLimit = pending == null ? 3600L
					: (pending.unlimited ? 0L : pending.maxSeconds);
			startGeneration(prompt, false, charLimit);
			break;
		}
	}

	/** Ends a refresh: shows the state and polls on while a generation runs. */
	public final void endLoading() {
		renderState();
		schedulePoll();
	}

	/** The refreshed state is not the one the user acted on: show it with the change warning. */
	public final void onRecoveryFailed() {
		warningShown = true;
		lastState = state.currentState();
		renderState();
	}

	public final void disableAutoStart() {
		String url = backendUrl;
		// The preference write is asynchronous; the activity finishes right after.
		getApplicationContext().getSharedPreferences(
				"ai_script_config", 0)
				.edit()
				.putBoolean(ActivityHelper.enabledPrefKey(url),
						false)
				.apply();
		this.finishing = true;
		finish();
	}

	public final void openSlotsTab(String targetId, String targetTitle) {
		// Ignored unless resumed, so no navigation starts from a backgrounded screen.
		if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) < 0)
			return;
		finishing = true;
		Intent intent = new Intent(this, MainActivity.class)
				.addFlags(603979776)
				.putExtra("com.obtaza.ailive.extra.SELECT_TAB", "slots")
				.putExtra("com.obtaza.ailive.extra.PREPARE_SLOT_ID", targetId)
				.putExtra("com.obtaza.ailive.extra.PREPARE_SLOT_TITLE", targetTitle);
		startActivity(intent);
		finish();
	}

	public final void onConfirmExit() {
		// Bumps generation so it no longer matches values captured by earlier submitThen or
		// startGeneration calls.
		++generation;
		RecoveryTracker tracker = state;
		if (tracker.awaitingStart && tracker.attempt != null && tracker.attempt.request != null
				&& tracker.attempt.request.isReady()) {
			tracker.awaitingStart = false;
			Entitlement acct = tracker.attempt;
			CachePolicy cooldown = acct.startInfo;
			// A start controller whose host differs from the request method is queued as the
			// pending script key.
			if (cooldown != null && !((String) cooldown.host)
					.equals((String) acct.request.method))
				tracker.scriptKey = (String) tracker.attempt.startInfo.host;
		} else if (tracker.isSameFailedScript()) {
			tracker.scriptKey = (String) tracker.attempt.startInfo.host;
		} else {
			// Unsaved edits in state 5 ask for confirmation; any other case finishes directly.
			if (this.state.currentState() == 5 && !this.candidateId.isEmpty()
					&& !ViewUtils
							.textOrEmpty(scriptInput)
							.equals(baseText)
					&& !finishing) {
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(2131558491, null, false);
				String message = LiveHelpers.formatDeltaLabel(this,
						baseText, ViewUtils.textOrEmpty(scriptInput));
				((TextView) view.findViewById(2131363660)).setText(SpanHighlighter.boldDurations(message, null));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(view);
				builder.setCancelable(true);
				AlertDialog dialog = builder.create();
				// getWindow() may be null, so the transparent background is applied only when a
				// window exists.
				if (dialog.getWindow() != null)
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				// Touching outside does not close the dialog; a button must be used.
				dialog.setCanceledOnTouchOutside(false);
				view.findViewById(2131363662).setOnClickListener(
						new DismissClickListener(
								dialog, 1));
				view.findViewById(2131363661).setOnClickListener(
						new ActionClickListener4(
								this, 0, dialog));
				confirmDialog = dialog;
				dialog.show();
				return;
			}
			finishing = true;
			finish();
			return;
		}
		// Only the two pending-key branches reach here; they clear the warning and re-render.
		warningShown = false;
		renderState();
	}

}
