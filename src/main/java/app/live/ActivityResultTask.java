/*
 * Carries the outcome of a screen's background request back to that screen and applies it, with
 * kind choosing among the screens and outcomes handled in run. Seven of the ten paths first
 * compare requestId with the screen's current request number and stop when they differ or the
 * screen is closing, so a stale reply never overwrites newer state. The quiet flag marks a
 * background refresh: several kinds then skip showing errors or re-rendering unchanged data. Kinds
 * 1 and 3 perform the fetch themselves and post a follow-up task: kind 1 posts kind 0 for its
 * failure, and kind 3 posts kind 2 for its success.
 */
package app.live;

import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.ReferenceScriptActivity;
import com.obtaza.ailive.SlotPasteActivity;
import com.obtaza.ailive.StoreInfoActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

public final class ActivityResultTask implements Runnable {
    /**
     * The screen the task acts on, cast in run to the type its kind expects.
     */
    public final Object target;
    /**
     * Request number captured when the work was started; compared against the screen's current
     * number to detect stale replies.
     */
    public final int requestId;
    /**
     * True for a background refresh; each kind decides what it suppresses under it.
     */
    public final boolean quiet;
    /**
     * Fetch input, result or exception; its type depends on kind.
     */
    public final Object payload;
    /**
     * Selects the branch in run: values 0 to 8 have their own cases, and any other value falls
     * through to the voice-selection failure path after the switch.
     */
    public final int kind;

    /**
     * All three constructors store the same five fields and differ only in parameter order and
     * types.
     */
    public ActivityResultTask(Object target, Object payload, int requestId, boolean quiet, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.requestId = requestId;
        this.quiet = quiet;
    }

    /**
     * Form used for kind 0, where the payload is the failure passed as an Exception and later cast
     * to ApiException6.
     */
    public ActivityResultTask(AppCompatActivity activity, int requestId, boolean quiet, Exception feedbackError, int kind) {
        this.kind = kind;
        target = activity;
        this.requestId = requestId;
        this.quiet = quiet;
        this.payload = feedbackError;
    }

    /**
     * Form used when kind 3 posts kind 2 with the fetched entry.
     */
    public ActivityResultTask(Object target, int requestId, Object payload, boolean quiet, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
        this.quiet = quiet;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean quiet = this.quiet;
        int requestId = this.requestId;
        Object payload = this.payload;
        Object target = this.target;
        // Every case returns, so the code after the switch runs only for kinds outside 0 to 8.
        switch (kind) {
            case 0: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity)target;
                ApiException6 apiException = (ApiException6)payload;
                // Acts only when the screen is alive, the reply belongs to the current transition
                // and the call was not quiet; otherwise the error is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed() && requestId == activity.transitionToken && !quiet) {
                    activity.hasError = true;
                    activity.busy = false;
                    // Prefers the exception message and falls back to its error code when the
                    // message is null.
                    activity.errorText = apiException.getMessage() == null ? apiException.errorCode : apiException.getMessage();
                    activity.renderError();
                    activity.refreshState();
                    activity.finishLoading();
                }
                return;
            }
            case 1: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity)target;
                TrialListenContext previewRequest = (TrialListenContext)payload;
                try {
                    // Calls the resolver with the screen's backend URL, merchant id and token,
                    // then posts success to a DispatchTask of kind 6 and an ApiException6 to kind
                    // 0 of this class, both on the UI thread with the same request number and
                    // quiet flag.
                    FlaggedList flaggedList = activity.resolver.fetchStartEligibility(activity.backendUrl, activity.merchantId, activity.authToken, previewRequest);
                    activity.runOnUiThread(new DispatchTask(activity, requestId, flaggedList, 6));
                }
                catch (ApiException6 apiException) {
                    activity.runOnUiThread(new ActivityResultTask(activity, requestId, quiet, apiException, 0));
                }
                return;
            }
            case 2: {
                ProfileFragment fragment = (ProfileFragment)target;
                FileCacheEntry entry = (FileCacheEntry)payload;
                // Replies for an older dialog request are ignored.
                if (requestId != fragment.dialogRequestId) {
                    return;
                }
                String newQuotaJson = LiveHelpers.buildAccessJson(entry);
                // Compares against what the fragment last bound, before the cache is touched.
                boolean quotaChanged = !newQuotaJson.equals(fragment.cachedQuotaJson);
                // The cache is written even when nothing changed or the call is quiet, as long as
                // both store and key exist.
                if (fragment.cacheStore != null && fragment.cacheKey != null) {
                    fragment.cacheStore.putCache(fragment.cacheKey, "profile.quota.v1", newQuotaJson);
                }
                // For example, a quiet reply whose JSON equals cachedQuotaJson updates the cache
                // and returns here without rebinding.
                if (!quotaChanged && quiet) {
                    return;
                }
                fragment.bindProfile(entry);
                // Remembered only after binding, so the next comparison is against what is on
                // screen.
                fragment.cachedQuotaJson = newQuotaJson;
                return;
            }
            // Fetches the quota of the merchant in payload and hands the entry to kind 2 through
            // runOnUi. A failure goes to DeferredUpdate2 instead.
            case 3: {
                ProfileFragment fragment = (ProfileFragment)target;
                String responseBody = (String)payload;
                try {
                    FileCacheEntry entry2 = fragment.quotaParser.fetchQuotaSummary(fragment.userId, responseBody, fragment.sessionStore.getToken());
                    fragment.runOnUi(new ActivityResultTask(fragment, requestId, entry2, quiet, 2));
                }
                catch (ProcessingException e) {
                    fragment.runOnUi(new DeferredUpdate2(fragment, requestId, quiet, 1));
                }
                return;
            }
            case 4: {
                ReferenceScriptActivity activity = (ReferenceScriptActivity)target;
                ApiMeta weixinLiveLoader = (ApiMeta)payload;
                // requestCounter is an atomic counter that a later branch of this case increments.
                if (requestId != activity.requestCounter.get() || activity.isFinishing()) return;
                // Stored before any branch, so the screen keeps the loaded state even when a
                // branch returns early.
                activity.scriptState = weixinLiveLoader;
                try {
                    activity.localStore.putCache(activity.scriptRequest, activity.buildCacheKey(), weixinLiveLoader.json);
                }
                catch (RuntimeException runtimeException) {
                    // A failed cache write does not block showing the result.
                }
                boolean hasLoadedRemoteScript = weixinLiveLoader.liveLocked;
                String remoteScript = (String)weixinLiveLoader.hint;
                String localScript = weixinLiveLoader.generationId;
                // The lock only turns on here; a false value in the reply leaves an earlier lock
                // in place.
                if (hasLoadedRemoteScript) {
                    activity.liveLocked = true;
                }
                // When unlocked, a non-empty generation id wins: it is saved as the pending script
                // for this account and slot, generation starts, and no later branch runs.
                if (!localScript.isEmpty() && !activity.liveLocked) {
                    ViewUtils.savePendingScript(activity, (String)activity.account.method, activity.liveSlotId, localScript);
                    activity.startGeneration(localScript);
                    return;
                }
                // An empty generation id clears any saved pending script; on a locked screen a
                // non-empty id is kept but not started.
                if (localScript.isEmpty()) {
                    ViewUtils.clearPendingScript(activity, (String)activity.account.method, activity.liveSlotId);
                }
                // A non-empty hint starts a follow-up load when unlocked and either openCandidate
                // is set or the reply has no body.
                if (!remoteScript.isEmpty() && !activity.liveLocked && (activity.openCandidate || weixinLiveLoader.body == null)) {
                    activity.cancelPoll();
                    activity.currentMode = 1;
                    LiveHelpers.bindStatusView(activity.rootView, 1, true);
                    // Incrementing the counter makes replies that still carry the old request
                    // number stale.
                    int requestId2 = activity.requestCounter.incrementAndGet();
                    String account = (String)activity.account.method;
                    activity.executor.execute(new ReferenceScriptTask(activity, account, remoteScript, requestId2, 1));
                    return;
                }
                // In quiet mode 5 with input that differs from baselineText, only refreshView runs
                // and the loaded state is not applied over that text.
                if (quiet && activity.currentMode == 5 && !activity.getInputText().equals(activity.baselineText)) {
                    activity.refreshView();
                    return;
                }
                activity.applyLoadedState(weixinLiveLoader);
                return;
            }
            case 5: {
                ReferenceScriptActivity activity = (ReferenceScriptActivity)target;
                ApiException2 apiException = (ApiException2)payload;
                if (requestId != activity.requestCounter.get() || activity.isFinishing()) return;
                // A missing live slot closes the screen with a long toast even for quiet calls,
                // because this check precedes the quiet test.
                if (apiException.code.equals("LIVE_SLOT_NOT_FOUND")) {
                    Toast.makeText(activity, 2131887435, 1).show();
                    activity.finish();
                    return;
                }
                if (quiet) return;
                // Non-quiet failures stop polling and show status 4 with the last active time
                // reset to 0.
                activity.cancelPoll();
                activity.currentMode = 4;
                LiveHelpers.bindStatusView(activity.rootView, 4, true);
                LiveHelpers.bindLastActiveTime(activity.rootView, 0L);
                return;
            }
            case 6: {
                SlotPasteActivity slotPasteActivity = (SlotPasteActivity)target;
                ApiException2 apiException = (ApiException2)payload;
                if (requestId != slotPasteActivity.requestSeq || slotPasteActivity.isFinishing()) return;
                // Inputs are unlocked only for non-quiet calls, but the error below is reported
                // either way.
                if (!quiet) {
                    slotPasteActivity.setInputsLocked(false);
                }
                if (apiException.code.equals("LIVE_SLOT_NOT_FOUND")) {
                    // Cached drafts are cleared before finishing when the slot no longer exists.
                    slotPasteActivity.clearCachedDrafts();
                    Toast.makeText(slotPasteActivity, 2131887435, 1).show();
                    slotPasteActivity.finish();
                    return;
                } else {
                    // Other codes are turned into text by LiveHelpers.liveSlotErrorText and shown
                    // through a formatted string resource.
                    String errorText = LiveHelpers.liveSlotErrorText(slotPasteActivity, apiException);
                    slotPasteActivity.showStatus(slotPasteActivity.getString(2131887310, errorText), true);
                    return;
                }
            }
            case 7: {
                StoreInfoActivity storeInfoActivity = (StoreInfoActivity)target;
                ApiException2 apiException = (ApiException2)payload;
                if (requestId != storeInfoActivity.requestCounter || storeInfoActivity.isFinishing()) return;
                // The product selector is dismissed for every current reply, quiet or not.
                storeInfoActivity.productSelector.dismiss();
                if (!quiet) {
                    storeInfoActivity.setSaving(false);
                }
                if (apiException.code.equals("LIVE_SLOT_NOT_FOUND")) {
                    DraftRecoveryStore draftRecoveryStore = storeInfoActivity.draftRepository;
                    if (draftRecoveryStore != null) {
                        // The removed draft entry is keyed by draftKey and a page key built from
                        // the current-draft name and the slot id.
                        draftRecoveryStore.evictEntry(storeInfoActivity.draftKey, DraftRecoveryStore.pageCacheKey("knowledge.current-draft.v2", storeInfoActivity.liveSlotId));
                    }
                    Toast.makeText(storeInfoActivity, 2131887435, 1).show();
                    storeInfoActivity.finish();
                    return;
                } else {
                    String errorText = LiveHelpers.liveSlotErrorText(storeInfoActivity, apiException);
                    storeInfoActivity.showStatus(storeInfoActivity.getString(2131887310, errorText), true);
                    return;
                }
            }
            case 8: {
                VoiceSelectionActivity activity = (VoiceSelectionActivity)target;
                ChannelSessionData channelSessionData = (ChannelSessionData)payload;
                if (requestId != activity.requestCounter || activity.isFinishing()) return;
                String catalogJson = LiveHelpers.buildVoiceCatalogJson(channelSessionData);
                DraftRecoveryStore cacheStore = activity.voiceCache;
                // The cache is read only when both store and key exist; no cached entry counts as
                // changed.
                DistributorInfo distributorInfo = cacheStore == null || activity.catalogCacheKey == null ? null : cacheStore.readCache(activity.catalogCacheKey, "voice.catalog.v1");
                // Changed means there is no cached entry or its key field differs from the new
                // JSON.
                boolean catalogChanged = distributorInfo == null || !distributorInfo.key.equals(catalogJson);
                if (catalogChanged) {
                    DraftRecoveryStore cacheStore2 = activity.voiceCache;
                    if (cacheStore2 != null && activity.catalogCacheKey != null) {
                        cacheStore2.putCache(activity.catalogCacheKey, "voice.catalog.v1", catalogJson);
                    }
                }
                LoadingController loadingController = activity.loader;
                if (loadingController != null) {
                    loadingController.hide();
                }
                // The list UI is restored only when loadingContainer exists; 0 is View.VISIBLE and
                // 8 is View.GONE.
                if (activity.loadingContainer != null) {
                    activity.searchContainer.setVisibility(0);
                    activity.listHeaderView.setVisibility(0);
                    activity.progressBar.setVisibility(8);
                    activity.updateTabVisibility();
                }
                activity.setBusy(false);
                View view = activity.loadingContainer;
                if (view != null) {
                    view.setEnabled(true);
                }
                activity.statusView.setVisibility(8);
                // For example, a quiet refresh returning the cached catalog hides the loading UI
                // but leaves the lists as they are.
                boolean applyUpdate = catalogChanged || !quiet;
                if (!applyUpdate) return;
                activity.applyCatalog(channelSessionData);
                activity.renderLists();
                return;
            }
        }
        // Reached for any kind outside 0 to 8; the payload is treated as a voice-selection
        // failure.
        VoiceSelectionActivity activity = (VoiceSelectionActivity)target;
        Exception error = (Exception)payload;
        if (requestId != activity.requestCounter || activity.isFinishing()) return;
        // Quiet failures leave the loading UI untouched.
        if (quiet) return;
        LoadingController loadingController = activity.loader;
        if (loadingController != null) {
            loadingController.hide();
        }
        if (activity.loadingContainer != null) {
            activity.searchContainer.setVisibility(0);
            activity.listHeaderView.setVisibility(0);
            activity.progressBar.setVisibility(8);
            activity.updateTabVisibility();
        }
        activity.setBusy(false);
        View view = activity.loadingContainer;
        if (view != null) {
            view.setEnabled(true);
        }
        String message = error.getMessage();
        // A null or blank message is replaced by a fixed fallback text before formatting.
        String errorText = VoiceSelectionActivity.trimToEmpty(message).isEmpty() ? "未知错误" : VoiceSelectionActivity.trimToEmpty(message);
        activity.showStatus(activity.getString(2131888237, errorText), true);
    }
}
