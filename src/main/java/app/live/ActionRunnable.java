/*
 * Runs one of five jobs chosen by kind, keeping their inputs in six loosely typed fields whose
 * meaning changes with kind. Kinds 0, 1 and 2, set by the tag of the last constructor, load data
 * for the slot paste, stats report and store info screens with the host's token, run the passed
 * callback, then post a UI update. On an API error they let ErrorCodes.handleAuthFailure react and
 * post an error update unless it returns 1 or 3. Kind 3 loads the voice catalog and an optional
 * slot list, then posts a kind 4 instance through runOnUiThread; the default branch, used by kind
 * 4, applies them only if the request is still current.
 */
package app.live;

import auth.ErrorCodes;

import androidx.fragment.app.FragmentActivity;

import com.obtaza.ailive.SlotPasteActivity;
import com.obtaza.ailive.StatsReportActivity;
import com.obtaza.ailive.StoreInfoActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;

public final class ActionRunnable implements Runnable {
    /**
     * Fixed at 3 or 4 by the first two constructors and taken from tag by the third; any value
     * outside 0 through 3 runs the default branch, which expects the kind 4 field layout.
     */
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object callback;
    public final Object executor;
    public final int token;
    public final boolean flag;

    /**
     * Kind 3 layout: target is the fragment, value the catalog id, callback the action, executor
     * the ExecutorService, token the request id and flag the background mode.
     */
    public ActionRunnable(VoiceSlotsFragment voiceSlotsFragment, String catalogId, app.sheet.TaskRunnable channelAction, ExecutorService executorService, int requestId, boolean background) {
        this.kind = 3;
        this.target = voiceSlotsFragment;
        this.value = catalogId;
        this.callback = channelAction;
        this.executor = executorService;
        this.token = requestId;
        this.flag = background;
    }

    /**
     * Kind 4 reuses the fields differently: value holds the ExecutorService, executor the loaded
     * ChannelSessionData and callback the optional slot store, which may be null.
     */
    public ActionRunnable(VoiceSlotsFragment voiceSlotsFragment, ExecutorService executorService, int requestId, ChannelSessionData channelSessionData, DraftRecoveryStore draftRecoveryStore, boolean background) {
        this.kind = 4;
        this.target = voiceSlotsFragment;
        this.value = executorService;
        this.token = requestId;
        this.executor = channelSessionData;
        this.callback = draftRecoveryStore;
        this.flag = background;
    }

    /**
     * Kinds 0 to 2 layout: value and executor hold two strings, callback the action, and token and
     * flag are passed on unchanged to the UI update.
     */
    public ActionRunnable(FragmentActivity ownerHost, String draftId, String content, app.sheet.TaskRunnable action, int durationMs, boolean isFavorite, int tag) {
        this.kind = tag;
        this.target = ownerHost;
        this.value = draftId;
        this.executor = content;
        this.callback = action;
        this.token = durationMs;
        this.flag = isFavorite;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SlotPasteActivity host = (SlotPasteActivity) this.target;
                String title = (String) this.value;
                String content = (String) this.executor;
                app.sheet.TaskRunnable action = (app.sheet.TaskRunnable) this.callback;
                int durationMs = this.token;
                boolean isFavorite = this.flag;
                // The token is read once and reused for both requests and for the auth failure
                // handling, so all three see the same credential.
                String token = host.draftStore.getToken();
                try {
                    RequestConfig slot = host.draftRepository.fetchSlot(host.backendUrl, title, content, token);
                    ApiMeta data = host.draftRepository.fetchScript(host.backendUrl, title, content, token);
                    // The callback runs only after both fetches succeed; an exception skips it.
                    action.run();
                    host.runOnUiThread(new UiUpdateTask2(host, durationMs, isFavorite, slot, data));
                    return;
                } catch (ApiException2 e) {
                    ApiException2 error = e;
                    int handleAuthFailure = ErrorCodes.handleAuthFailure(host, host.draftStore, host.backendUrl, error, token, new SlotPasteTask(host, 0), new SlotPasteTask(host, 1));
                    // Outcomes 1 and 3 end the task without posting anything; any other outcome
                    // shows the error through ActivityResultTask with last argument 6.
                    if (handleAuthFailure == 1 || handleAuthFailure == 3) {
                        return;
                    }
                    host.runOnUiThread(new ActivityResultTask(host, durationMs, isFavorite, error, 6));
                    return;
                }
            case 1:
                StatsReportActivity host2 = (StatsReportActivity) this.target;
                String range = (String) this.value;
                String channels = (String) this.executor;
                app.sheet.TaskRunnable action2 = (app.sheet.TaskRunnable) this.callback;
                int token2 = this.token;
                boolean isFavorite2 = this.flag;
                String token3 = host2.accountManager.getToken();
                try {
                    LiveSessionApi api = host2.statsParser;
                    String accountId = host2.accountId;
                    AccessRecord parseStatsSummary;
                    try {
                        // A malformed summary body is turned into ApiErrorException with status 0
                        // and code INVALID_RESPONSE, so it takes the same auth and error path
                        // below as a failed request.
                        parseStatsSummary = LiveSessionApi.parseStatsSummary(api.sendForJson(LiveSessionApi.statsSummaryRequest(accountId, range, token3, channels)).toString());
                    } catch (JSONException e) {
                        throw new ApiErrorException(0, "INVALID_RESPONSE", "\u7edf\u8ba1\u6458\u8981\u54cd\u5e94\u683c\u5f0f\u4e0d\u6b63\u786e\u3002");
                    }
                    // The session list is fetched only after the summary has parsed; both reach
                    // the UI together in one ActionRunnable2 wrapped in a DispatchTask carrying
                    // token2.
                    DraftRecoveryStore items = host2.statsParser.fetchLiveSessions(100, host2.accountId, range, token3, channels, null);
                    action2.run();
                    host2.runOnUiThread(new DispatchTask(host2, token2, new ActionRunnable2(host2, parseStatsSummary, items, channels, isFavorite2, 3), 25));
                    return;
                } catch (ApiErrorException e2) {
                    int handleAuthFailure2 = ErrorCodes.handleAuthFailure(host2, host2.accountManager, host2.accountId, e2, token3, new ActionRunnable4(host2, 12, channels), new StatsReportTask(host2, 2));
                    if (handleAuthFailure2 == 1 || handleAuthFailure2 == 3) {
                        return;
                    }
                    host2.runOnUiThread(new DispatchTask(host2, token2, new SummaryTask(host2, isFavorite2, 3), 25));
                    return;
                }
            case 2:
                StoreInfoActivity storeHost = (StoreInfoActivity) this.target;
                String storeId = (String) this.value;
                String storeDetail = (String) this.executor;
                app.sheet.TaskRunnable action3 = (app.sheet.TaskRunnable) this.callback;
                int durationMs3 = this.token;
                boolean isFavorite3 = this.flag;
                String storeToken = storeHost.authManager.getToken();
                try {
                    RequestConfig config = storeHost.apiClient.fetchSlot(storeHost.backendUrl, storeId, storeDetail, storeToken);
                    DraftRecoveryStore recoveryStore = config.owner;
                    int matched;
                    // matched is 1 only when the fetched config has an owner and status 0; only
                    // then are the linked items looked up.
                    if (recoveryStore != null && config.status == 0) {
                        matched = 1;
                    } else {
                        matched = 0;
                    }
                    if (matched != 0) {
                        GoLiveStartController goLiveStartController = (GoLiveStartController) storeHost.storeApi.fetchResult(storeHost.backendUrl, storeId, storeToken, (String) recoveryStore.primary).contentHash;
                        if (goLiveStartController != null) {
                            // When the lookup yields a controller, its items are applied and the
                            // response replaces config, so the UI gets the updated one; otherwise
                            // the first config is shown.
                            config = storeHost.apiClient.applyItems(storeHost.backendUrl, storeId, storeDetail, storeToken, config.status, config.kind.id, config.message, (List) goLiveStartController.items, true);
                        }
                    }
                    action3.run();
                    storeHost.runOnUiThread(new StoreUpdateRunnable(storeHost, durationMs3, isFavorite3, config));
                    return;
                } catch (ApiException2 e3) {
                    ApiException2 error2 = e3;
                    int outcome = ErrorCodes.handleAuthFailure(storeHost, storeHost.authManager, storeHost.backendUrl, error2, storeToken, new StoreInfoTask(storeHost, 0), new StoreInfoTask(storeHost, 1));
                    if (outcome == 1 || outcome == 3) {
                        return;
                    }
                    storeHost.runOnUiThread(new ActivityResultTask(storeHost, durationMs3, isFavorite3, error2, 7));
                    return;
                }
            case 3:
                VoiceSlotsFragment slotsHost = (VoiceSlotsFragment) this.target;
                String catalogId = (String) this.value;
                app.sheet.TaskRunnable channelAction = (app.sheet.TaskRunnable) this.callback;
                ExecutorService executor = (ExecutorService) this.executor;
                int requestId = this.token;
                boolean background = this.flag;
                String nullableToken = slotsHost.accountInfo.getToken();
                try {
                    // A failure here aborts the whole load through the catch below, unlike the
                    // slot fetch that follows.
                    ChannelSessionData authToken = slotsHost.catalogRepo.listProfiles(slotsHost.merchantId, catalogId, nullableToken);
                    DraftRecoveryStore slots = null;
                    try {
                        DecodedSlotsPayload fetched = slotsHost.slotRepo.fetchSlots(slotsHost.merchantId, catalogId, nullableToken);
                        // The payload's JSON becomes primary and the decoded payload secondary;
                        // the kind 4 branch reads both back.
                        slots = new DraftRecoveryStore(fetched.json, 0, fetched);
                    } catch (ApiException2 ignored) {
                        // the slot list is optional; the catalog is shown without it
                    }
                    channelAction.run();
                    slotsHost.runOnUiThread(new ActionRunnable(slotsHost, executor, requestId, authToken, slots, background));
                    return;
                } catch (VoiceServiceException | IllegalArgumentException e) {
                    Exception voiceError = e;
                    int handleError = slotsHost.handleError(voiceError, nullableToken, new FragmentTask(slotsHost, 1));
                    if (handleError == 1 || handleError == 3) {
                        return;
                    }
                    slotsHost.runOnUiThread(new UiUpdateTask2(slotsHost, executor, requestId, background, voiceError));
                    return;
                }
            default:
                VoiceSlotsFragment fragment = (VoiceSlotsFragment) this.target;
                ExecutorService loadExecutor = (ExecutorService) this.value;
                ChannelSessionData authToken2 = (ChannelSessionData) this.executor;
                DraftRecoveryStore value = (DraftRecoveryStore) this.callback;
                // A result from an executor other than the fragment's current one is dropped with
                // no state change.
                if (loadExecutor == fragment.executor) {
                    int currentRequestId = fragment.requestId;
                    int loadRequestId = this.token;
                    // A different request id means this load is stale: only the loading flag is
                    // cleared and nothing is cached or applied.
                    if (loadRequestId != currentRequestId) {
                        fragment.catalogLoading = false;
                        return;
                    }
                    // The catalog JSON is cached, then compared with catalogToken, the JSON last
                    // applied, to detect a change.
                    String catalogJson = LiveHelpers.buildVoiceCatalogJson(authToken2);
                    DraftRecoveryStore cacheStore = fragment.cacheStore;
                    if (cacheStore != null) {
                        MessageText messageText = fragment.cacheKey;
                        if (messageText != null) {
                            cacheStore.putCache(messageText, "voice.catalog.v1", catalogJson);
                        }
                    }
                    boolean changed = !catalogJson.equals(fragment.catalogToken);
                    if (value != null) {
                        String slotsJson = (String) value.primary;
                        DraftRecoveryStore slotsCacheStore = fragment.cacheStore;
                        if (slotsCacheStore != null) {
                            MessageText messageText2 = fragment.cacheKey;
                            if (messageText2 != null) {
                                slotsCacheStore.putCache(messageText2, "live-slots.list.v1", slotsJson);
                            }
                        }
                        // A slot list change also counts; with no slot list only the catalog
                        // decides.
                        changed |= !slotsJson.equals(fragment.slotsToken);
                    }
                    fragment.catalogLoading = false;
                    LoadingController loadingController = fragment.loadingHelper;
                    if (loadingController != null) {
                        loadingController.hide();
                    }
                    boolean silentRefresh = this.flag;
                    // A silent refresh whose catalog and slot JSON both match the last applied
                    // values skips applyCatalog and leaves the loading state alone; for example, a
                    // background refresh returning identical JSON only clears the status line. A
                    // non-silent load always applies.
                    if (changed || !silentRefresh) {
                        DecodedSlotsPayload merchantCatalog = null;
                        if (value != null) {
                            merchantCatalog = (DecodedSlotsPayload) value.secondary;
                        }
                        fragment.applyCatalog(authToken2, merchantCatalog);
                        fragment.catalogToken = catalogJson;
                        if (value != null) {
                            // slotsToken is updated only when a slot list arrived, so a failed
                            // slot fetch keeps the previous value for the next comparison.
                            fragment.slotsToken = (String) value.primary;
                        }
                    }
                    if (!silentRefresh) {
                        fragment.setLoading(false);
                    }
                    fragment.setStatus("", false);
                    return;
                }
                return;
        }
    }
}
