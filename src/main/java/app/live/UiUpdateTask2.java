/*
 * Runnable that carries one of several result or follow-up jobs, chosen by kind, to a fragment or
 * activity. The constructors store their arguments in the shared target, payload, flag, extra and
 * requestId fields, whose meaning depends on kind, and run casts them back. Kinds 0, 1, 2, 5 and 6
 * apply a finished result and ignore it when requestId no longer matches the owner's current
 * sequence, so only the newest request's answer is shown. Kinds 3, 4 and the default branch call
 * the backend with the stored token and post the outcome back with runOnUiThread.
 */
package app.live;

import auth.ErrorCodes;

import app.sheet.TaskRunnable;

import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.ReferenceScriptActivity;
import com.obtaza.ailive.SlotPasteActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;

public final class UiUpdateTask2 implements Runnable {
    public final int kind; public final Object target, payload; public final boolean flag; public final Object extra; public final int requestId;

    // kind 2: settlement
    public UiUpdateTask2(LiveStatusFragment frag, int reqId, RequestResult result, String accountKey, boolean auth) {
        this.kind = 2; this.target = frag; this.requestId = reqId;
        this.payload = result; this.extra = accountKey; this.flag = auth;
    }

    // kind 0: voice catalog, kind 1: quota
    public UiUpdateTask2(LiveStatusFragment frag, int reqId, Object result, boolean pending, MessageText cacheKey, int kind) {
        this.kind = kind; this.target = frag; this.requestId = reqId;
        this.payload = result; this.flag = pending; this.extra = cacheKey;
    }

    // kind 6: voice slots load result
    public UiUpdateTask2(VoiceSlotsFragment frag, ExecutorService exec, int reqId, boolean offline, Exception err) {
        this.kind = 6; this.target = frag; this.payload = exec; this.requestId = reqId;
        this.flag = offline; this.extra = err;
    }

    // kind 3: import auth retry
    public UiUpdateTask2(LinkImportProgressActivity activity, boolean isError, String cursor, int reqId, Runnable onResult) {
        this.kind = 3; this.target = activity; this.flag = isError;
        this.payload = cursor; this.requestId = reqId; this.extra = onResult;
    }

    // kind 5: slot paste
    public UiUpdateTask2(SlotPasteActivity activity, int reqId, boolean offline, RequestConfig config, ApiMeta data) {
        this.kind = 5; this.target = activity; this.requestId = reqId;
        this.flag = offline; this.payload = config; this.extra = data;
    }

    // kind 4: reference upload, other kinds: voice catalog load
    public UiUpdateTask2(AppCompatActivity activity, String message, TaskRunnable retryCallback, int reqId, boolean enabled, int kind) {
        // run treats kind 4 as a ReferenceScriptActivity and kinds outside 0 to 6 as a
        // VoiceSelectionActivity, so the activity passed must match the kind chosen.
        this.kind = kind; this.target = activity; this.payload = message;
        this.extra = retryCallback; this.requestId = reqId; this.flag = enabled;
    }

    @Override public void run() {
        switch (kind) {
            case 0: // voice catalog
                LiveStatusFragment f0 = (LiveStatusFragment) target;
                ChannelSessionData catalog = (ChannelSessionData) payload;
                MessageText cacheText = (MessageText) extra;
                // Stale answers are dropped: once a newer catalog request has raised
                // voiceRequestSeq, this result changes nothing and triggers no render.
                if (requestId == f0.voiceRequestSeq) {
                    // A null catalog marks failure. flag is stored as voiceNetworkError;
                    // BackgroundLoadTask fills it with whether the load failed on a permission
                    // denial.
                    f0.voiceFailed = catalog == null;
                    f0.voiceNetworkError = flag;
                    if (catalog != null) {
                        f0.applyVoiceCatalog(catalog);
                        // Only a successful catalog is cached, under voice.catalog.v1, and only
                        // when both the cache store and the cache key exist; a failed load writes
                        // nothing.
                        if (f0.cacheStore != null && cacheText != null) {
                            f0.cacheStore.putCache(cacheText, "voice.catalog.v1", LiveHelpers.buildVoiceCatalogJson(catalog));
                        }
                    }
                    f0.renderUi();
                }
                break;
            case 1: // quota result
                LiveStatusFragment f1 = (LiveStatusFragment) target;
                FileCacheEntry quota = (FileCacheEntry) payload;
                MessageText cacheKey = (MessageText) extra;
                if (requestId == f1.quotaRequestSeq) {
                    f1.quotaFailed = quota == null;
                    f1.quotaNetworkError = flag;
                    if (quota != null) {
                        CacheStore store = (CacheStore) quota.target;
                        // A quota whose target is null counts as zero available seconds but still
                        // marks the quota as loaded.
                        f1.quotaBalance = store == null ? 0 : store.availableSeconds;
                        f1.quotaInfo = QuotaInfo.from(quota);
                        f1.quotaLoaded = true;
                        if (f1.cacheStore != null && cacheKey != null) {
                            f1.cacheStore.putCache(cacheKey, "profile.quota.v1", LiveHelpers.buildAccessJson(quota));
                        }
                    }
                    f1.renderUi();
                }
                break;
            case 2: // settlement result
                LiveStatusFragment f2 = (LiveStatusFragment) target;
                RequestResult settlement = (RequestResult) payload;
                String accountKey = (String) extra;
                // settlementResultKey is cleared when the result is null, so a failed lookup is
                // not tied to an account.
                if (requestId == f2.settlementRequestSeq) {
                    f2.settlementState = settlement;
                    f2.settlementResultKey = settlement == null ? null : accountKey;
                    // The pending settlement is saved only when all of these hold: flag is set,
                    // the result is terminal with a payload, the runtime store exists and
                    // resolveState reports code 1. The pending session must also be uninterrupted
                    // and have the same account key.
                    if (flag && settlement != null && f2.runtimeStore != null && settlement.terminal
                            && (DraftRecoveryStore) settlement.payload != null && f2.resolveState().code == 1) {
                        LoadingController session = f2.readPendingSettlement();
                        if (session != null && !session.interrupted && accountKey.equals(LiveHelpers.settlementKey(session))) {
                            UsageQuota quota2 = (UsageQuota) ((DraftRecoveryStore) f2.settlementState.payload).primary;
                            // After saving, the request, result and follow keys are all set from a
                            // second read of the pending settlement, so all three hold the same
                            // key.
                            f2.runtimeStore.saveSettlement(quota2.startTime, quota2.endTime, quota2.label, quota2.startedAtMs, quota2.endedAtMs, quota2.maxBytes);
                            String key = LiveHelpers.settlementKey(f2.readPendingSettlement());
                            f2.settlementRequestKey = key;
                            f2.settlementResultKey = key;
                            f2.settlementFollowKey = key;
                        }
                    }
                    f2.renderUi();
                }
                break;
            case 3: // import auth retry
                LinkImportProgressActivity a3 = (LinkImportProgressActivity) target;
                String retryToken = (String) payload;
                Runnable cleanup = (Runnable) extra;
                // The token is read before the call and passed to handleAuthFailure together with
                // any error the call raises.
                String token = a3.store.getToken();
                try {
                    // flag selects the action sent to updateImport: retry when true and cancel
                    // when false, both with the body {}.
                    SyncSnapshot result = flag
                            ? a3.loader.updateImport(a3.backendUrl, retryToken, token, a3.importId, "retry", "{}")
                            : a3.loader.updateImport(a3.backendUrl, retryToken, token, a3.importId, "cancel", "{}");
                    a3.runOnUiThread(new TaskRunnable2(a3, requestId, cleanup, result, 18));
                } catch (ApiException2 e) {
                    // The auth handler receives a LinkImportTask3 callback, and its action code is
                    // always posted to the UI with the error, unlike in kind 4 and the default
                    // branch.
                    int action = ErrorCodes.handleAuthFailure(a3, a3.store, a3.backendUrl, e, token, null, new LinkImportTask3(a3, 5));
                    a3.runOnUiThread(new LinkImportResultTask2(a3, requestId, action, e, 1));
                }
                break;
            case 4: // reference upload/start result
                ReferenceScriptActivity a4 = (ReferenceScriptActivity) target;
                String uploadKey = (String) payload;
                TaskRunnable retryCallback = (TaskRunnable) extra;
                int seq3 = requestId;
                boolean success3 = flag;
                String token3 = a4.session.getToken();
                try {
                    ApiMeta result3 = a4.responseMapper.fetchScript(a4.backendUrl, uploadKey, a4.liveSlotId, token3);
                    // retryCallback runs only after a successful fetch and before the result is
                    // posted; it is skipped when fetchScript throws.
                    retryCallback.run();
                    a4.runOnUiThread(new ActivityResultTask(a4, seq3, result3, success3, 4));
                } catch (ApiException2 e3) {
                    int action3 = ErrorCodes.handleAuthFailure(a4, a4.session, a4.backendUrl, e3, token3,
                            new ReferenceScriptRunnable(a4, 0), new ReferenceScriptRunnable(a4, 1));
                    // Actions 1 and 3 from the auth handler post nothing from this task; every
                    // other action shows the error as result kind 5.
                    if (action3 != 1 && action3 != 3) {
                        a4.runOnUiThread(new ActivityResultTask(a4, seq3, e3, success3, 5));
                    }
                }
                break;
            case 5: { // slot paste
                SlotPasteActivity a5 = (SlotPasteActivity) target;
                RequestConfig config = (RequestConfig) payload;
                ApiMeta data = (ApiMeta) extra;
                String dataText = data.json;
                // Results for an older requestSeq, or for a finishing activity, are dropped before
                // they touch the draft or the inputs.
                if (requestId != a5.requestSeq || a5.isFinishing()) return;
                // When flag is false the inputs are unlocked here. When it is true they stay as
                // they are unless the live branch below unlocks them.
                if (!flag) a5.setInputsLocked(false);
                a5.persistDraft(config);
                try {
                    // The fetched JSON is cached per slot, keyed by reference.current.v2 and
                    // slotId under the auth key.
                    a5.storage.putCache(a5.authKey, DraftRecoveryStore.pageCacheKey("reference.current.v2", a5.slotId), dataText);
                } catch (RuntimeException ignored) {
                    // 缓存写入失败时忽略
                }
                // The fingerprint joins the payload and the data with a newline; for example,
                // payload {} and data [] give "{}\n[]". Loaded data replaces the screen only when
                // this differs from draftText and dirty is false. Otherwise, if the server reports
                // the slot as live and the screen is not yet live, only the live status and input
                // unlock are applied.
                String remoteFingerprint = config.payload + "\n" + dataText;
                if (!remoteFingerprint.equals(a5.draftText) && !a5.dirty) {
                    a5.applyLoadedData(config, data);
                } else if (data.liveLocked && !a5.isLive) {
                    a5.isLive = true;
                    a5.showStatus(a5.getString(R.string.sync_status_live), false);
                    a5.setInputsLocked(false);
                }
                break;
            }
            case 6: // voice slots load result
                VoiceSlotsFragment a6 = (VoiceSlotsFragment) target;
                ExecutorService executor = (ExecutorService) payload;
                int seq = requestId;
                boolean waiting = flag;
                Exception error = (Exception) extra;
                // A result from a replaced executor is ignored entirely, without touching
                // catalogLoading.
                if (executor != a6.executor) return;
                // A stale request id only clears catalogLoading and leaves the rest of the UI to
                // the request that matches.
                if (seq != a6.requestId) {
                    a6.catalogLoading = false;
                    return;
                }
                a6.catalogLoading = false;
                // When flag is set, nothing more happens. Otherwise loading stops and a failure
                // status is shown with the trimmed error message.
                if (waiting) return;
                if (a6.loadingHelper != null) a6.loadingHelper.stop();
                a6.setLoading(false);
                // error is read without a null check, so kind 6 needs a non-null error whenever
                // flag is false. A blank message falls back to a fixed text.
                String message = error.getMessage();
                a6.setStatus(a6.getString(R.string.sync_status_catalog_failed,
                        message == null || message.trim().isEmpty() ? "未知错误" : message.trim()), true);
                break;
            default: { // voice catalog load
                VoiceSelectionActivity a8 = (VoiceSelectionActivity) target;
                String catalogKey = (String) payload;
                TaskRunnable onLoaded = (TaskRunnable) extra;
                String token8 = a8.session.getToken();
                try {
                    ChannelSessionData loaded = a8.voiceRepository.listProfiles(a8.backendUrl, catalogKey, token8);
                    // onLoaded runs only after listProfiles succeeds. Result kind 8 carries the
                    // catalog, and kind 9 carries the error.
                    onLoaded.run();
                    a8.runOnUiThread(new ActivityResultTask(a8, requestId, loaded, flag, 8));
                } catch (VoiceServiceException | IllegalArgumentException e8) {
                    int action8 = ErrorCodes.handleAuthFailure(a8, a8.session, a8.backendUrl, e8, token8,
                            new VoiceSelectionTask(a8, 0), new VoiceSelectionTask(a8, 1));
                    // Errors are shown only when the auth handler returns neither 1 nor 3.
                    // VoiceServiceException and IllegalArgumentException are handled alike, and
                    // any other exception propagates.
                    if (action8 != 1 && action8 != 3) {
                        a8.runOnUiThread(new ActivityResultTask(a8, requestId, flag, e8, 9));
                    }
                }
                break;
            }
        }
    }
}
