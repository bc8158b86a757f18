/*
 * Runs one of many small jobs, chosen by taskId, on four loosely typed payload fields whose
 * meaning changes per case. Background cases make network calls (go-live polls, audio downloads,
 * session listing, login, token rotation, slot deletion, quota fetches) and hand the outcome to
 * the main thread through handlers, runOnUiThread or runOnMain, often by building another task
 * object. UI cases check that their activity is still alive before touching views. Case 3
 * schedules case 4 on the service's background executor, which in turn posts playback to the main
 * handler. Each case casts the fields to fixed types, so callers must use the constructor whose
 * parameter order matches that case.
 */
package app.live;

import auth.ErrorCodes;

import okhttp3.RequestBody;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;

import app.dispatch.DispatchRunnable;


import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class DispatchTask2 implements Runnable {
    /**
     * Selects the branch in run(); any value without its own case, including negatives, runs the
     * quota-summary default branch.
     */
    public final int taskId;
    /**
     * Object whose state or methods the chosen case uses; its expected type depends on taskId.
     */
    public final Object target;
    /**
     * Payload slot whose type depends on taskId, for example an error, a string key or a quota
     * holder.
     */
    public final Object data;
    public final Object secondary;
    public final Object extra;

    /**
     * Only constructor that fixes taskId at 13, the slot DELETE job; the auth token goes into
     * secondary and the slot group into data.
     */
    public DispatchTask2(LiveSlotsFragment target, String data, LiveSlot extra, String secondary) {
        this.taskId = 13;
        this.target = target;
        this.data = data;
        this.extra = extra;
        this.secondary = secondary;
    }

    public DispatchTask2(ComponentCallbacks target, String data, String secondary, String extra, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.data = data;
        this.secondary = secondary;
        this.extra = extra;
    }

    /**
     * Parameters arrive as secondary, extra, data, which differs from the field order; case 3
     * relies on this when it builds the case 4 task with the file as extra and the error as data.
     */
    public DispatchTask2(Object target, Object secondary, Object extra, Object data, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.data = data;
        this.secondary = secondary;
        this.extra = extra;
    }

    /**
     * Same argument order as the Object overload, but narrowed to strings for data and extra.
     */
    public DispatchTask2(Object target, Object secondary, String data, String extra, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.data = data;
        this.secondary = secondary;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                AiScriptActivity activity = (AiScriptActivity) this.target;
                CancelableDialog dialog = (CancelableDialog) this.secondary;
                LiveSlot draft = (LiveSlot) this.extra;
                String fallbackContent = (String) this.data;
                // Cleared before the liveness check so the flag is reset even when the activity is
                // already closing.
                activity.busy = false;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.pendingTitle = null;
                    activity.renderState();
                    dialog.dismiss();
                    String id = draft.id;
                    String content = draft.title;
                    // An empty draft title falls back to the caller's text; a draft titled ""
                    // opens the tab with fallbackContent instead.
                    activity.openSlotsTab(id, !content.isEmpty() ? content : fallbackContent);
                    // Rendered a second time because openSlotsTab may change what the first render
                    // drew.
                    activity.renderState();
                }
                return;
            }
            case 1: {
                AssistantForegroundService service = (AssistantForegroundService) this.target;
                String mediaKey = (String) this.data;
                String first = (String) this.secondary;
                String second = (String) this.extra;
                OkHttpClient httpClient = HttpClientFactory.defaultClient;
                // Builds a throwaway client on the shared default HTTP client just to stop the
                // session; no result is returned.
                new LiveSessionClient(service, httpClient, null, mediaKey).stopSessionQuietly(first, second);
                return;
            }
            case 2: {
                AssistantForegroundService a = (AssistantForegroundService) this.target;
                ServiceSession serviceSession = (ServiceSession) this.secondary;
                ServiceException serviceException = (ServiceException) this.data;
                LiveResult liveResult = (LiveResult) this.extra;
                // Cleared first so a later poll can be scheduled even when this result is
                // discarded as stale.
                a.goLivePollPending = false;
                // Results for a replaced, ended or outdated-generation session are ignored so an
                // old poll cannot alter the current session.
                if (a.currentSession == serviceSession && !serviceSession.isEnded()
                        && a.isSessionGenerationCurrent(serviceSession.generation)) {
                    if (serviceException == null && liveResult != null) {
                        SessionStatus goLiveState = liveResult.goLiveState;
                        // A known go-live state takes priority over the raw status string.
                        if (goLiveState != null && goLiveState.state != SessionStatus.UNKNOWN) {
                            a.applySessionStatus(serviceSession, goLiveState, "poll");
                        } else {
                            String status = liveResult.status;
                            // Only these three status strings count as terminal; any other value,
                            // null included, means keep waiting.
                            if (!"stopped".equals(status) && !"stopped_live".equals(status) && !"interrupted".equals(status)) {
                                ListUtils.logWithId(new StringBuilder("Go-live status unknown, session not terminal; keep waiting. sessionId=")
                                        .append(serviceSession.sessionId).append(" status="), liveResult.status, "AiLiveAssistant");
                            } else {
                                Log.w("AiLiveAssistant", "Go-live status unknown and the session is terminal. sessionId=" + serviceSession.sessionId
                                        + " status=" + liveResult.status + " reasonCode=" + liveResult.reasonCode);
                                // The stop reason carries the server status and reason code so
                                // onGoLiveStopped can report why the session ended.
                                DistributorInfo stopReason = new DistributorInfo(0, liveResult.status, liveResult.reasonCode);
                                if (a.currentSession == serviceSession) {
                                    a.clearCurrentSession();
                                }
                                // Pending go-live tracking is reset before the stop callback runs
                                // so it does not see a half-finished start.
                                a.pendingGoLiveStatus = "";
                                a.pendingGoLiveSince = 0L;
                                a.onGoLiveStopped(serviceSession.generation, stopReason);
                            }
                        }
                    } else {
                        // A failed poll changes no state; the error code and HTTP status are
                        // logged only when an exception exists.
                        ListUtils.logWithId(new StringBuilder("Go-live status poll failed; will poll again. sessionId=")
                                .append(serviceSession.sessionId),
                                serviceException != null ? " code=" + serviceException.action + " httpStatus=" + serviceException.errorCode : "",
                                "AiLiveAssistant");
                    }
                }
                return;
            }
            case 3: {
                AssistantForegroundService a2 = (AssistantForegroundService) this.target;
                AudioTrackInfo audioTrackInfo = (AudioTrackInfo) this.secondary;
                LiveSessionClient sessionClient = (LiveSessionClient) this.extra;
                String s = (String) this.data;

                // Up to three download attempts with a growing pause between them.
                ServiceException lastError = null;
                FileCacheEntry downloadPrivateAudio;
                ServiceException downloadError;
                int attempt = 1;
                while (true) {
                    if (attempt > 3) {
                        downloadError = lastError;
                        downloadPrivateAudio = null;
                        break;
                    }
                    try {
                        downloadPrivateAudio = sessionClient.downloadPrivateAudio(audioTrackInfo.media, s, null);
                        downloadError = null;
                        break;
                    } catch (ServiceException e) {
                        lastError = e;
                        // A non-silent service error ends retrying at once; silent ones are
                        // retried until the third attempt.
                        if (!e.silent || attempt >= 3) {
                            downloadError = lastError;
                            downloadPrivateAudio = null;
                            break;
                        }
                    } catch (RuntimeException e2) {
                        // Unexpected runtime failures are wrapped as a retryable network error, so
                        // they follow the same three-attempt limit.
                        downloadError = new ServiceException(a2.getString(2131887870), a2.getString(2131887950), "", false,
                                "private_audio_network_failed", true);
                        if (attempt >= 3) {
                            downloadPrivateAudio = null;
                            break;
                        }
                        lastError = downloadError;
                    }
                    // Pause before the next attempt: 250 ms before attempt 2 and 1000 ms before
                    // attempt 3, so a fully failing download waits 1.25 s in total.
                    int nextAttempt = attempt + 1;
                    long delayMillis = 1000L;
                    if (nextAttempt <= 1) {
                        delayMillis = 0L;
                    } else if (nextAttempt == 2) {
                        delayMillis = 250L;
                    } else if (nextAttempt != 3) {
                        throw new IllegalArgumentException("Retry attempt exceeds the bounded policy.");
                    }
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag and returns without scheduling the
                        // follow-up, so no case 4 task runs for this track.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    attempt++;
                }
                try {
                    // Hands the file and error to case 4; if the executor rejects it, the
                    // downloaded file is deleted so it is not left on disk.
                    a2.backgroundExecutor.execute(new DispatchTask2(a2, audioTrackInfo, downloadPrivateAudio, downloadError, 4));
                } catch (RuntimeException ex2) {
                    if (downloadPrivateAudio != null) {
                        downloadPrivateAudio.deleteFile();
                    }
                }
                return;
            }
            case 4: {
                AssistantForegroundService a3 = (AssistantForegroundService) this.target;
                AudioTrackInfo audioTrackInfo2 = (AudioTrackInfo) this.secondary;
                ServiceException serviceException3 = (ServiceException) this.data;
                FileCacheEntry fileCacheEntry2 = (FileCacheEntry) this.extra;
                int queueTokenIfCurrent;
                synchronized (a3.queueLock) {
                    // The queue check runs under queueLock; its result decides whether the track
                    // is still wanted.
                    queueTokenIfCurrent = a3.checkQueueToken(audioTrackInfo2, true);
                }
                int queueId = audioTrackInfo2.queueId;
                // Track is released on every error path; an error message is shown only when the
                // check returned 1, and a check of 3 is reported as expired during download.
                if (serviceException3 != null) {
                    if (queueTokenIfCurrent == 3) {
                        a3.releaseTrack(audioTrackInfo2);
                        a3.reportTrackExpired(audioTrackInfo2, "expired_during_download");
                    } else if (queueTokenIfCurrent != 1) {
                        a3.releaseTrack(audioTrackInfo2);
                    } else {
                        a3.releaseTrack(audioTrackInfo2);
                        a3.showPlaybackError(queueId, serviceException3.detail, true);
                    }
                } else if (fileCacheEntry2 == null) {
                    a3.releaseTrack(audioTrackInfo2);
                    if (queueTokenIfCurrent == 3) {
                        a3.reportTrackExpired(audioTrackInfo2, "expired_during_download");
                    } else if (queueTokenIfCurrent == 1) {
                        a3.showPlaybackError(queueId, a3.getString(2131887950), true);
                    }
                } else if (queueTokenIfCurrent == 3) {
                    fileCacheEntry2.deleteFile();
                    a3.releaseTrack(audioTrackInfo2);
                    a3.reportTrackExpired(audioTrackInfo2, "expired_after_download");
                } else if (queueTokenIfCurrent != 1) {
                    fileCacheEntry2.deleteFile();
                    a3.releaseTrack(audioTrackInfo2);
                } else {
                    a3.logPlaybackEvent("download_validated", audioTrackInfo2.media.slotId, "", (String) fileCacheEntry2.detail, false, false, false);
                    // Playback setup must happen on the main thread, so it is posted instead of
                    // run here.
                    a3.mainHandler.post(new PlaybackTask3(a3, audioTrackInfo2, fileCacheEntry2, 3));
                }
                return;
            }
            case 5: {
                AssistantForegroundService a4 = (AssistantForegroundService) this.target;
                MediaPlayer mediaPlayer = (MediaPlayer) this.secondary;
                FileCacheEntry fileCacheEntry2 = (FileCacheEntry) this.extra;
                AudioTrackInfo audioTrackInfo2 = (AudioTrackInfo) this.data;
                try {
                    // The cached file's target is used as a File path; prepareAsync returns at
                    // once and preparation finishes through the player's own callbacks.
                    mediaPlayer.setDataSource(((File) fileCacheEntry2.target).getAbsolutePath());
                    mediaPlayer.prepareAsync();
                } catch (IOException | IllegalArgumentException | IllegalStateException ex3) {
                    a4.releaseTrack(audioTrackInfo2);
                    a4.backgroundExecutor.execute(new PlaybackTask3(a4, audioTrackInfo2, ex3, 8));
                }
                return;
            }
            case 6:
                ((BaseAssistantActivity) this.target).runInBackground((RequestExecutor) this.secondary, (ResultCallback) this.extra, (ErrorCallback) this.data, false);
                return;
            case 7: {
                BaseAssistantActivity baseAssistantActivity = (BaseAssistantActivity) this.target;
                ErrorCallback errorCallback = (ErrorCallback) this.secondary;
                ApiException4 requestFailure = (ApiException4) this.extra;
                String s2 = (String) this.data;
                // The error callback is skipped once the activity is finishing or destroyed, so it
                // never updates a dead screen.
                if (!baseAssistantActivity.isFinishing() && !baseAssistantActivity.isDestroyed()) {
                    errorCallback.onError(requestFailure, s2);
                }
                return;
            }
            case 8: {
                GaplessPlaybackEngine gaplessPlaybackEngine = (GaplessPlaybackEngine) this.target;
                LiveSlot2 liveSlot = (LiveSlot2) this.secondary;
                CancelableHolder cancelableHolder = (CancelableHolder) this.extra;
                SessionToken sessionToken = (SessionToken) this.data;
                try {
                    // Download runs outside the engine lock; only delivering the result is
                    // synchronized, so other engine calls are not blocked during network I/O.
                    FileCacheEntry downloadAndDecrypt = gaplessPlaybackEngine.callbackSink.downloadPrivateAudio(liveSlot, gaplessPlaybackEngine.onAuthorize, cancelableHolder);
                    synchronized (gaplessPlaybackEngine) {
                        gaplessPlaybackEngine.onDownloadLanded(sessionToken, downloadAndDecrypt);
                    }
                } catch (Exception ex4) {
                    synchronized (gaplessPlaybackEngine) {
                        gaplessPlaybackEngine.onDownloadFailed(sessionToken, ex4);
                    }
                }
                return;
            }
            case 9: {
                LiveStatusFragment liveStatusFragment = (LiveStatusFragment) this.target;
                Context context = (Context) this.secondary;
                OkHttpClient httpClient = (OkHttpClient) this.extra;
                String str2 = (String) this.data;
                // A null config ends the task silently; the UI is only updated when a config was
                // fetched.
                if (LinkImportConfig.fetch(context, httpClient, str2) != null) {
                    boolean isAiScriptEnabled = ActivityHelper.isScriptEnabled(context, str2);
                    liveStatusFragment.runOnUi(new SummaryTask(liveStatusFragment, isAiScriptEnabled, 0));
                }
                return;
            }
            case 10: {
                LinkImportProgressActivity linkImportProgressActivity = (LinkImportProgressActivity) this.target;
                Context context2 = (Context) this.secondary;
                OkHttpClient fetchOnce = (OkHttpClient) this.extra;
                String str = (String) this.data;
                LinkImportConfig fetch = LinkImportConfig.fetch(context2, fetchOnce, str);
                if (fetch != null) {
                    // Config is passed to the activity's UI thread for rendering.
                    linkImportProgressActivity.runOnUiThread(new DispatchRunnable(linkImportProgressActivity, 26, fetch));
                }
                return;
            }
            case 11: {
                LiveSessionApi api = (LiveSessionApi) this.target;
                PendingStartRequest connectionRegistry = (PendingStartRequest) this.secondary;
                String s5 = (String) this.data;
                String s6 = (String) this.extra;
                HashSet<String> set = new HashSet<>();
                // Current page cursor; null for the first request.
                String s7 = null;
                int pageIndex = 0;
                IntTextPair intTextPair;
                // Pages through the sessions until a page decides the outcome or the cursor stops advancing.
                while (true) {
                    // At most 20 pages of 100 sessions are scanned; hitting the limit gives the
                    // inconclusive result 3.
                    if (pageIndex >= 20) {
                        intTextPair = new IntTextPair(3, 3, "");
                        break;
                    }
                    // Stops early once the global version moves past this request's generation,
                    // since the answer would apply to a replaced request.
                    if (RuntimeStore.version.get() != connectionRegistry.generation) {
                        intTextPair = new IntTextPair(3, 3, "");
                        break;
                    }
                    DraftRecoveryStore listLiveSessions;
                    try {
                        listLiveSessions = api.fetchLiveSessions(100, connectionRegistry.ownerKey, connectionRegistry.deviceKey, s5, "all", s7);
                    } catch (ApiErrorException ex5) {
                        // The API error message, if any, becomes the text sent to every waiter.
                        intTextPair = new IntTextPair(3, 3, ex5.getMessage() != null ? ex5.getMessage() : "");
                        break;
                    } catch (RuntimeException ex7) {
                        intTextPair = new IntTextPair(3, 3, "");
                        break;
                    }
                    String nextCursor = (String) listLiveSessions.secondary;
                    List<?> records = (List<?>) listLiveSessions.primary;
                    int conclusion;
                    // Conclusion 1 means an active session was found, 2 means every record is
                    // terminal and no further page exists, 3 means every record is terminal but
                    // another page follows, 4 means the page had no record list.
                    classify: {
                        if (records != null) {
                            for (Object item : records) {
                                SessionRecord record = (SessionRecord) item;
                                // Status is trimmed before the lookup, so " stopped " matches a
                                // terminal entry of "stopped".
                                if (TerminalStates.terminalStatuses.contains(record.status.trim())) {
                                    continue;
                                }
                                conclusion = 1;
                                break classify;
                            }
                            if (nextCursor != null && !nextCursor.trim().isEmpty()) {
                                conclusion = 3;
                            } else {
                                conclusion = 2;
                            }
                        } else {
                            conclusion = 4;
                        }
                    }
                    if (conclusion == 1) {
                        // An active session produces number 2; all-terminal with no more pages
                        // produces 1, and every failure or undecided path produces 3.
                        intTextPair = new IntTextPair(2, 3, "");
                        break;
                    }
                    if (conclusion == 4) {
                        intTextPair = new IntTextPair(3, 3, "");
                        break;
                    }
                    if (conclusion == 2) {
                        intTextPair = new IntTextPair(1, 3, "");
                        break;
                    }
                    String normalizedNextCursor = (nextCursor == null) ? "" : nextCursor.trim();
                    s7 = normalizedNextCursor;
                    // A blank or repeated cursor aborts paging: page 1 returning cursor "abc",
                    // then page 2 returning "abc" again, fails set.add and gives result 3.
                    if (normalizedNextCursor.isEmpty() || !set.add(normalizedNextCursor)) {
                        intTextPair = new IntTextPair(3, 3, "");
                        break;
                    }
                    pageIndex++;
                }
                // Before storing the request as pending, the generation is checked again because
                // the version can change while the pages load.
                if (intTextPair.number == 1) {
                    AtomicLong version = RuntimeStore.version;
                    long current = version.get();
                    long expected = connectionRegistry.generation;
                    if (current != expected) {
                        intTextPair = new IntTextPair(3, 3, "");
                    } else if (expected == version.get()) {
                        RuntimeStore.pending = connectionRegistry;
                    }
                }
                ArrayList<?> list;
                // Waiters registered under this key are removed and copied under the lock, then
                // notified outside it, so each waiter is notified at most once.
                synchronized (AppRequests.lock) {
                    PendingAnimations poolManager = (PendingAnimations) AppRequests.pending.remove(s6);
                    if (poolManager == null) {
                        list = new ArrayList<>();
                    } else {
                        list = new ArrayList<>(poolManager.entries);
                    }
                }
                for (Object entry : list) {
                    IndexedValue e2 = (IndexedValue) entry;
                    int number = intTextPair.number;
                    String text = intTextPair.text;
                    if (e2 == null) {
                        continue;
                    }
                    // Each waiter gets the number and text on the main thread; null entries are
                    // skipped.
                    AppRequests.mainHandler.post(new DispatchTask(e2, number, text, 15));
                }
                return;
            }
            case 12: {
                LiveSlotsFragment a5 = (LiveSlotsFragment) this.target;
                String b2 = (String) this.data;
                String c = (String) this.secondary;
                String d = (String) this.extra;
                Object slotCount = null;
                try {
                    // Fetches the import result and reads its count; a null result or an
                    // ApiException2 leaves the count null.
                    SyncSnapshot result = new ImportRepository(a5.storage).fetchResult(a5.liveId, b2, c, d);
                    if (result != null) {
                        slotCount = result.countRead();
                    }
                } catch (ApiException2 e3) {
                    // the count stays unknown
                }
                // Always posts to the main thread, even without a count, so the UI receives the
                // outcome for key d either way.
                a5.runOnMain(new PlaybackTask3(a5, d, slotCount, 28));
                return;
            }
            case 13: {
                LiveSlotsFragment fragment = (LiveSlotsFragment) this.target;
                String slotGroup = (String) this.data;
                LiveSlot draft = (LiveSlot) this.extra;
                String authToken = (String) this.secondary;
                try {
                    ApiClient3 slotApi = fragment.slotRepository;
                    String liveId = fragment.liveId;
                    String id = draft.id;
                    RequestBuilder builder = new RequestBuilder(6);
                    builder.setUrl(ApiClient3.slotUrl(liveId, slotGroup, id));
                    builder.addHeader("Authorization", ApiClient3.bearerHeader(authToken));
                    // DELETE carries an empty byte body rather than none; the request uses a
                    // bearer header built from the stored token.
                    builder.setMethod("DELETE", RequestBody.create(new byte[0]));
                    slotApi.execute(builder.build());
                    fragment.runOnMain(new SlotDeletedTask(fragment, draft, 1));
                } catch (ApiException2 e) {
                    // startSlotAction maps the error to a message resource, which the UI task
                    // shows together with the exception.
                    int messageRes = fragment.startSlotAction(e, authToken);
                    fragment.runOnMain(new DispatchRunnable3(fragment, messageRes, e, 3));
                }
                return;
            }
            case 14: {
                LoginActivity loginActivity = (LoginActivity) this.target;
                ApiException3 apiException2 = (ApiException3) this.secondary;
                String str3 = (String) this.data;
                String str4 = (String) this.extra;
                // The failure is ignored when the login screen is already finishing or destroyed.
                if (!loginActivity.isFinishing() && !loginActivity.isDestroyed()) {
                    int i6 = apiException2.code;
                    RetryDecision d3 = ErrorCodes.resolveFailureState(i6, apiException2.domain, apiException2.reason, str3, false,
                            ErrorCodes.isNetworkFailure(apiException2) || i6 <= 0);
                    int kind = d3.kind;
                    // Kind 3 runs an action with d3 and also shows its reason; kind 2 retries as a
                    // silent login; any other kind shows a 401-specific or general message.
                    if (kind == 3) {
                        ErrorCodes.runOnMain(new ActionTask(loginActivity, str4, d3, 0));
                        loginActivity.showLoginError(d3.reason);
                    } else if (kind == 2) {
                        loginActivity.startSilentLogin();
                    } else {
                        loginActivity.showLoginError(loginActivity.getString(i6 != 401 ? 2131886745 : 2131886768));
                    }
                }
                return;
            }
            case 15: {
                LoginActivity loginActivity = (LoginActivity) this.target;
                String b3 = (String) this.data;
                String c2 = (String) this.secondary;
                String d4 = (String) this.extra;
                try {
                    // The device label sent with the login is the manufacturer and model joined by
                    // a space.
                    DistributorInfo login = loginActivity.authApi.login(b3, c2, d4, Build.MANUFACTURER + " " + Build.MODEL, DeviceProfile.fromContext(loginActivity));
                    // The old session is cleared before the new token is stored, so the clear
                    // cannot wipe the fresh credentials.
                    loginActivity.credentialStore.clearSession();
                    loginActivity.credentialStore.storeToken(login.key, login.token);
                    loginActivity.runOnUiThread(new ActionRunnable4(loginActivity, 0, login));
                } catch (ApiException3 | IllegalStateException ex) {
                    int n2 = 2131886768;
                    boolean isApiException = ex instanceof ApiException3;
                    if (isApiException) {
                        ApiException3 apiError = (ApiException3) ex;
                        // A deregistered account on 409 takes its own UI path with the submitted
                        // value c2 and skips the error-message mapping.
                        if (apiError.code == 409 && "ACCOUNT_DEREGISTERED".equals(apiError.domain)) {
                            loginActivity.runOnUiThread(new ActionRunnable4(loginActivity, 1, c2));
                            return;
                        }
                    }
                    if (isApiException) {
                        ApiException3 apiError = (ApiException3) ex;
                        int code = apiError.code;
                        String domain = apiError.domain;
                        String reason = apiError.reason;
                        boolean k2 = ErrorCodes.isNetworkFailure(apiError);
                        // Only real HTTP failures that are not network errors get a specific
                        // message; network failures, non-positive codes and IllegalStateException
                        // all fall to the general message.
                        if (!k2 && code > 0) {
                            String trim = domain == null ? "" : domain.trim();
                            String trim2 = reason == null ? "" : reason.trim();
                            // Mapping: 403 uses the suspension lookup; 401 with SESSION_REVOKED
                            // picks by reason; other 401s pick one message unless the domain is
                            // SESSION_EXPIRED, TOKEN_INVALID or DEVICE_RESUME_UNAVAILABLE; any
                            // other code gets the general message.
                            if (code == 403) {
                                n2 = SuspensionMessages.messageResFor(trim, trim2);
                            } else if (code == 401) {
                                // Domain and reason are trimmed and compared ignoring case, so "
                                // session_revoked " with reason "DEVICE_KICKED" still selects the
                                // device-kicked message.
                                if ("SESSION_REVOKED".equalsIgnoreCase(trim)) {
                                    if ("password_changed".equalsIgnoreCase(trim2)) {
                                        n2 = 2131886757;
                                    } else if ("admin_password_reset".equalsIgnoreCase(trim2)) {
                                        n2 = 2131886755;
                                    } else if ("device_kicked".equalsIgnoreCase(trim2)) {
                                        n2 = 2131886756;
                                    } else if ("user_disabled".equalsIgnoreCase(trim2)
                                            || "merchant_suspended".equalsIgnoreCase(trim2)
                                            || "tenant_suspended".equalsIgnoreCase(trim2)) {
                                        n2 = SuspensionMessages.messageResFor(trim, trim2);
                                    }
                                } else if ("INVALID_CREDENTIALS".equalsIgnoreCase(trim)
                                        || !"SESSION_EXPIRED".equalsIgnoreCase(trim)
                                        && !"TOKEN_INVALID".equalsIgnoreCase(trim)
                                        && !"DEVICE_RESUME_UNAVAILABLE".equalsIgnoreCase(trim)) {
                                    n2 = 2131887267;
                                }
                            } else {
                                n2 = 2131886769;
                            }
                        } else {
                            n2 = 2131886769;
                        }
                    } else {
                        n2 = 2131886769;
                    }
                    // The chosen message and the submitted b3 go to the UI through task kind 16.
                    loginActivity.runOnUiThread(new DispatchTask(loginActivity, n2, b3, 16));
                }
                return;
            }
            case 16: {
                MainActivity mainActivity = (MainActivity) this.target;
                String b5 = (String) this.data;
                String c3 = (String) this.secondary;
                String d5 = (String) this.extra;
                try {
                    // Rotates the token with the default HTTP client and saves the new key and
                    // token under c3.
                    DistributorInfo rotateToken = new AuthApiClient(HttpClientFactory.defaultClient).rotateToken(b5, c3, d5, DeviceProfile.fromContext(mainActivity));
                    mainActivity.sessionManager.refreshToken(c3, rotateToken.key, rotateToken.token);
                } catch (Exception e) {
                    // a failed rotation keeps the current session
                } finally {
                    // Reset in finally so a failed or thrown rotation still allows the next
                    // refresh attempt.
                    mainActivity.refreshInFlight = false;
                }
                return;
            }
            case 17: {
                ProfileFragment profileFragment = (ProfileFragment) this.target;
                CancelableDialog cancelableDialog2 = (CancelableDialog) this.secondary;
                View view = (View) this.extra;
                LabeledValue quotaHolder = (LabeledValue) this.data;
                // Leaves the dialog's busy state, then swaps the form for the quota view
                // (visibility 8 hides, 0 shows).
                profileFragment.setDialogBusy(false, cancelableDialog2, view);
                String str6 = quotaHolder.label;
                double d6 = quotaHolder.value;
                Context context2 = view.getContext();
                view.findViewById(R.id.profile_dialog_form).setVisibility(8);
                view.findViewById(R.id.profile_quota_view).setVisibility(0);
                ((TextView) view.findViewById(R.id.profile_quota_status)).setText(2131886160);
                String s11 = SubscriptionStatus.formatDateTime(str6);
                String str7 = null;
                // Quota is shown only when positive; zero or negative values omit that line.
                if (d6 > 0.0d) {
                    String s12;
                    // Whole values print without decimals, for example 3.0 gives "3"; others are
                    // formatted with Locale.ROOT so the separator is always '.', then trailing
                    // zeros and a trailing dot are removed, so 1.10 gives "1.1".
                    if (d6 == Math.rint(d6)) {
                        s12 = String.valueOf((long) d6);
                    } else {
                        s12 = String.format(Locale.ROOT, "%.2f", d6);
                        while (s12.endsWith("0")) {
                            s12 = s12.substring(0, s12.length() - 1);
                        }
                        if (s12.endsWith(".")) {
                            s12 = s12.substring(0, s12.length() - 1);
                        }
                    }
                    str7 = context2.getString(2131886149, s12);
                }
                StringBuilder sb = new StringBuilder();
                // Lines are added only for values that exist, with a newline only between two
                // lines.
                if (s11 != null) {
                    sb.append(context2.getString(2131886163, s11));
                }
                if (str7 != null) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(context2.getString(2131886161, str7));
                }
                TextView textView = view.findViewById(R.id.profile_quota_details);
                // The details view is hidden when neither a date nor a quota line was built.
                textView.setVisibility(sb.length() != 0 ? 0 : 8);
                // The inserted date and quota strings are shown in bold inside the combined text.
                textView.setText(SpanHighlighter.boldSequences(sb, s11, str7));
                // Triggers a fresh quota load after showing this result.
                profileFragment.loadQuota();
                return;
            }
            default: {
                ReferenceScriptLauncher referenceScriptLauncher = (ReferenceScriptLauncher) this.target;
                String examplesJson = referenceScriptLauncher.backendUrl;
                OkHttpClient requestHeader = (OkHttpClient) this.secondary;
                String linkStatus = (String) this.data;
                String openQueryResult = (String) this.extra;
                FileCacheEntry fetchQuotaSummary;
                try {
                    fetchQuotaSummary = new MerchantQuotaClient(requestHeader).fetchQuotaSummary(examplesJson, linkStatus, openQueryResult);
                } catch (Exception ex6) {
                    // Any fetch failure ends the task silently; no UI update is posted.
                    return;
                }
                SubscriptionStatus subscriptionStatus = (SubscriptionStatus) fetchQuotaSummary.detail;
                boolean freeGenerationAvailable = true;
                // Free generation is reported only when a status exists, it is not activated and
                // its free-generation flag is set; otherwise false.
                if (subscriptionStatus == null || !subscriptionStatus.isNotActivated() || !subscriptionStatus.isNotActivated()
                        || !subscriptionStatus.freeGenerationAvailable) {
                    freeGenerationAvailable = false;
                }
                try {
                    DraftRecoveryStore store = DraftRecoveryStore.getInstance(referenceScriptLauncher.activity);
                    String userId = referenceScriptLauncher.session.getUsername();
                    String profileId = (String) referenceScriptLauncher.profile.method;
                    // Caches the summary as JSON under "profile.quota.v1", keyed by backend URL,
                    // username and profile id.
                    store.putCache(new MessageText(examplesJson, userId, profileId), "profile.quota.v1", LiveHelpers.buildAccessJson(fetchQuotaSummary));
                } catch (RuntimeException ex7) {
                    // caching is best effort
                }
                // Posted after the cache attempt, so the UI update happens even when caching
                // threw.
                referenceScriptLauncher.mainHandler.post(new SummaryTask(referenceScriptLauncher, freeGenerationAvailable, 2));
                return;
            }
        }
    }
}
