/*
 * Bundles many unrelated deferred jobs in one Runnable: run switches on kind and casts the untyped
 * target, payload and extra fields to the types that job expects, so whoever builds an instance
 * must pass objects in the order that case reads them. Some kinds fetch data and then post a
 * follow-up PlaybackTask3 to the UI thread, as 11 posts 12, 24 posts 22, and 21 posts 23 unless
 * the fetch returns 404. Others prepare MediaPlayer instances for a foreground service and two
 * gapless engines, guarding some engine state with the engine's monitor. Any kind outside 0 to 28
 * runs the login-error branch.
 */
package app.live;

import auth.ErrorCodes;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ChannelStore;
import app.dispatch.DispatchRunnable;
import okhttp3.OkHttpClient;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.DeregisterActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runnable that performs one of several deferred UI or playback steps, selected by {@link #kind}.
 */
public final class PlaybackTask3 implements Runnable {
    /**
     * Picks the case in run; values 0 through 28 each have a case, and any other value, negatives
     * included, falls to the default login branch.
     */
    public final int kind;
    /**
     * The meaning of extra, target and payload depends on kind; for example kind 3 reads target as
     * the service, payload as the track item and extra as the cache entry.
     */
    public final Object extra;
    public final Object target;
    public final Object payload;

    @Override
    public final void run() {
        int m = kind;
        // Only kind 3 reads this, as the result of claiming an item for playback.
        int i = 0;
        switch (m) {
            case 0:
                AiScriptActivity activity = (AiScriptActivity) target;
                MessageText message = (MessageText) payload;
                String sessionId = (String) extra;
                // busy is cleared before the lifecycle check, so it is reset even when the
                // activity is finishing or destroyed; the rest runs only for a live activity.
                activity.busy = false;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.warningShown = false;
                    activity.countdownSeconds = null;
                    RecoveryTracker scriptState = activity.state;
                    String scriptText = message.text;
                    // The draft is cleared first, then the message text becomes processingKey and
                    // the session id lastTitle, and the flags are set to awaiting start with
                    // finished false.
                    scriptState.clearDraft();
                    scriptState.processingKey = scriptText;
                    scriptState.lastTitle = sessionId;
                    scriptState.finished = false;
                    scriptState.awaitingStart = true;
                    activity.saveCandidate();
                    // candidateId is blanked only after saveCandidate has run, so the save still
                    // sees the previous id.
                    activity.candidateId = "";
                    activity.renderState();
                    activity.refreshState();
                }
                return;
            case 1:
                boolean[] ready = (boolean[]) target;
                boolean[] finished = (boolean[]) payload;
                DeferredTask deferred = (DeferredTask) extra;
                int defaultMode = AiScriptActivity.DEFAULT_MODE;
                // Both flags are written before the deferred task runs, so that task observes
                // ready false and finished true.
                ready[0] = false;
                finished[0] = true;
                deferred.run();
                return;
            case 2:
                AssistantForegroundService assistant = (AssistantForegroundService) target;
                String reason = (String) extra;
                String detail = (String) payload;
                // Hands the service's auth store, the reason and the detail to the error helper,
                // which forces the login redirect.
                ErrorCodes.forceLoginRedirect(assistant, assistant.authStore, reason, detail);
                return;
            case 3:
                AssistantForegroundService service = (AssistantForegroundService) target;
                AudioTrackInfo item = (AudioTrackInfo) payload;
                FileCacheEntry fileCacheEntry = (FileCacheEntry) extra;
                long[] timings = AssistantForegroundService.TIMINGS;
                // The claim is made under playbackLock and its result selects the path: 3 deletes
                // the file, releases the item and reports it skipped as expired_before_prepare; 1
                // goes on to playback; any other value, say 2, deletes the file and releases the
                // item with no report.
                synchronized (service.playbackLock) {
                    i = service.claimForPlayback(item, true);
                }
                if (i == 3) {
                    fileCacheEntry.deleteFile();
                    service.releaseItem(item);
                    service.reportItemSkipped(item, "expired_before_prepare");
                    return;
                } else if (i != 1) {
                    fileCacheEntry.deleteFile();
                    service.releaseItem(item);
                    return;
                } else {
                    // The previous player is stopped before the new one and its file entry are
                    // stored on the service, so the listeners and the posted DispatchTask2 work
                    // with this file.
                    service.stopPlayer();
                    service.currentEntry = fileCacheEntry;
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    service.player = mediaPlayer;
                    // Usage 1 and content type 1 are the AudioAttributes constants USAGE_MEDIA and
                    // CONTENT_TYPE_SPEECH.
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build());
                    mediaPlayer.setOnPreparedListener(new AudioPreparedListener(service, item, fileCacheEntry));
                    mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(service, 0, item));
                    mediaPlayer.setOnErrorListener(new PlayerErrorListener(service, 0, item));
                    // All three listeners are attached before the handler post, so they are in
                    // place by the time the posted task runs on the service's handler.
                    service.handler.post(new DispatchTask2(service, mediaPlayer, fileCacheEntry, item, 5));
                    return;
                }
            case 4:
                AssistantForegroundService audioStream2 = (AssistantForegroundService) target;
                AudioTrackInfo item2 = (AudioTrackInfo) payload;
                String cause = (String) extra;
                long[] timings2 = AssistantForegroundService.TIMINGS;
                audioStream2.handleItemFailure(item2, cause);
                return;
            case 5:
                AssistantForegroundService audioStream3 = (AssistantForegroundService) target;
                ServiceSession session = (ServiceSession) payload;
                ServiceException typedError = (ServiceException) extra;
                long[] timings3 = AssistantForegroundService.TIMINGS;
                // Kinds 5 and 6 share handleGoLiveResult: 5 passes a null result alongside the
                // error, 6 passes the result alongside a null error.
                audioStream3.handleGoLiveResult(session, null, typedError);
                return;
            case 6:
                AssistantForegroundService audioStream4 = (AssistantForegroundService) target;
                ServiceSession session2 = (ServiceSession) payload;
                LiveResult liveResult = (LiveResult) extra;
                long[] timings4 = AssistantForegroundService.TIMINGS;
                audioStream4.handleGoLiveResult(session2, liveResult, null);
                return;
            case 7:
                AssistantForegroundService goLiveService = (AssistantForegroundService) target;
                ServiceSession session3 = (ServiceSession) payload;
                Notice notice = (Notice) extra;
                // Acts only while this session is still the service's active session, not closed,
                // and current by id; a stale acceptance returns without logging or polling.
                if (goLiveService.activeSession == session3 && !session3.isClosed() && goLiveService.isCurrentSession(session3.id)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Go-live request accepted (202), preparing without a client-side time limit. sessionId=");
                    sb.append(session3.sessionId);
                    sb.append(" preferenceApplied=");
                    sb.append(notice.enabled);
                    android.util.Log.i("AiLiveAssistant", sb.toString());
                    // Any earlier poll is detached and cancelled without interrupting it before
                    // the new one is scheduled, so the service tracks at most one status poll.
                    Future<?> future = goLiveService.statusPoll;
                    goLiveService.statusPoll = null;
                    goLiveService.statusPollStarted = false;
                    if (future != null) {
                        future.cancel(false);
                    }
                    try {
                        // First poll after 4000 ms, then every 4000 ms; if the scheduler rejects
                        // the task, statusPoll stays null and statusPollStarted stays false.
                        goLiveService.statusPoll = goLiveService.scheduler.scheduleAtFixedRate(new ServiceTask4(goLiveService, session3, 0), 4000, 4000, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException e) {
                        goLiveService.statusPoll = null;
                    }
                    // notice.primary is cast to SessionStatus; only a status whose state is 1 is
                    // applied right away, tagged accepted, otherwise the scheduled poll is left to
                    // report later states.
                    SessionStatus notice2 = (SessionStatus) notice.primary;
                    if (notice2 != null && notice2.state == 1) {
                        goLiveService.applySessionStatus(session3, notice2, "accepted");
                        return;
                    }
                    return;
                }
                return;
            case 8:
                AssistantForegroundService service4 = (AssistantForegroundService) target;
                AudioTrackInfo item3 = (AudioTrackInfo) payload;
                Exception failure = (Exception) extra;
                long[] timings5 = AssistantForegroundService.TIMINGS;
                // Reports only while the item is still active, so a failure for an item that has
                // already moved on is dropped; the report uses the item id and a fixed string
                // resource.
                if (service4.isItemActive(item3)) {
                    int action = item3.id;
                    String string = service4.getString(2131887871);
                    failure.getMessage();
                    service4.getString(2131887865, service4.getString(2131887895));
                    service4.reportFailure(action, string, true);
                    return;
                }
                return;
            case 9:
                BroadcastConfigActivity activity3 = (BroadcastConfigActivity) target;
                AlertDialog dialog = (AlertDialog) payload;
                LinkCheckResult result = (LinkCheckResult) extra;
                int defaultFrequency = BroadcastConfigActivity.DEFAULT_FREQUENCY;
                activity3.getClass();
                // The dialog is closed and the repaste choice logged, then focus returns to the
                // room link input with its text selected so a new paste replaces it.
                dialog.dismiss();
                android.util.Log.i("BroadcastConfig", "room_link_check chosen=repaste result=" + result);
                View view = activity3.roomLinkInput;
                if (view != null) {
                    view.requestFocus();
                    activity3.roomLinkInput.selectAll();
                    // The keyboard is shown with flag 1, SHOW_IMPLICIT, and only when the input
                    // method service is available.
                    InputMethodManager imm = (InputMethodManager) activity3.getSystemService("input_method");
                    if (imm != null) {
                        imm.showSoftInput(activity3.roomLinkInput, 1);
                        return;
                    }
                    return;
                }
                return;
            case 10:
                BroadcastConfigActivity activity2 = (BroadcastConfigActivity) target;
                Notice notice2 = (Notice) payload;
                String advisory = (String) extra;
                int defaultFrequency2 = BroadcastConfigActivity.DEFAULT_FREQUENCY;
                try {
                    // stopSession runs on the calling thread; each outcome posts its own UI task,
                    // ConfigUpdateTask with the advisory on success or DispatchRunnable kind 7
                    // with the error.
                    activity2.api.stopSession(activity2.backendUrl, notice2.label, "immediate");
                    activity2.runOnUiThread(new ConfigUpdateTask(activity2, advisory, 1));
                    return;
                } catch (ServiceException e) {
                    activity2.runOnUiThread(new DispatchRunnable(activity2, 7, e));
                    return;
                }
            case 11:
                String key = (String) extra;
                Activity activity4 = (Activity) target;
                EventListener listener = (EventListener) payload;
                // The client is shut down in the finally block on every path, including an
                // ApiException, which ends the task without caching or notifying the listener.
                OkHttpClient http = HttpClientFactory.defaultClient;
                try {
                    DistributorInfo config = new ApiClient(http).fetchAppConfig(key).qrContent;
                    // The fetched QR content is cached for the key before the listener is
                    // notified, and that notification is posted as kind 12 on the UI thread.
                    ContactQrCache.setCurrent(activity4, key, config);
                    if (listener != null) {
                        activity4.runOnUiThread(new PlaybackTask3(activity4, listener, config, 12));
                        return;
                    }
                    return;
                } catch (ApiException e) {
                    return;
                } finally {
                    ActivityHelper.shutdownClient(http);
                }
            case 12:
                Activity activity5 = (Activity) target;
                EventListener listener2 = (EventListener) payload;
                DistributorInfo config2 = (DistributorInfo) extra;
                // Delivers the config only to a live activity; if it is finishing or destroyed the
                // result is dropped.
                if (!activity5.isFinishing() && !activity5.isDestroyed()) {
                    listener2.onEvent(config2);
                    return;
                }
                return;
            case 13:
                String token = (String) extra;
                GoLiveStartController controller = (GoLiveStartController) target;
                String imageKey = (String) payload;
                // A null token clears slot and payload under the controller's monitor, then calls
                // deleteCachedFilesExcept with null; a non-null token loads the QR image for
                // imageKey with that token.
                if (token == null) {
                    synchronized (controller) {
                        controller.slot = null;
                        controller.payload = null;
                    }
                    controller.deleteCachedFilesExcept(null);
                    return;
                }
                controller.loadQrImage(imageKey, token);
                return;
            case 14:
                Bitmap bitmap = (Bitmap) target;
                Dialog dialog4 = (CancelableDialog) payload;
                View root = (View) extra;
                // The image is set only if a bitmap was produced and the dialog is still showing,
                // so a late result leaves a dismissed dialog alone.
                if (bitmap != null && dialog4.isShowing()) {
                    ((ImageView) root.findViewById(2131362637)).setImageBitmap(bitmap);
                    return;
                }
                return;
            case 15:
                Activity activity6 = (BaseAssistantActivity) target;
                ResultCallback consumer = (ResultCallback) payload;
                Object value = extra;
                // The consumer receives the value only while the activity is live; otherwise the
                // value is discarded.
                if (!activity6.isFinishing() && !activity6.isDestroyed()) {
                    consumer.accept(value);
                    return;
                }
                return;
            case 16:
                DeregisterActivity activity7 = (DeregisterActivity) target;
                String deregisterReason = (String) extra;
                String body = (String) payload;
                int defaultTimeout = DeregisterActivity.DEFAULT_MODE;
                FileCacheEntry result2;
                try {
                    // The quota fetch runs on the calling thread with the backend URL, reason and
                    // body.
                    result2 = activity7.quotaMapper.fetchQuotaSummary(activity7.backendUrl, deregisterReason, body);
                } catch (Exception e) {
                    return;
                }
                // Only a loaded quota posts kind 13. Any exception ends the task without a UI
                // update.
                activity7.runOnUiThread(new DispatchRunnable(activity7, 13, result2));
                return;
            case 17:
                GaplessPlaybackEngine gaplessPlaybackEngine = (GaplessPlaybackEngine) target;
                GaplessTrack gaplessTrack = (GaplessTrack) payload;
                AuthorizeEvent authorizeEvent = (AuthorizeEvent) extra;
                // Under the engine's monitor the token's snapshot entry is removed first; the
                // authorize is applied only if the engine is not released and this event is still
                // the one held for the token, so a superseded event is ignored.
                synchronized (gaplessPlaybackEngine) {
                    gaplessPlaybackEngine.buildSnapshot.remove(gaplessTrack.token);
                    if (!gaplessPlaybackEngine.released && gaplessPlaybackEngine.heldAuthorizes.get(gaplessTrack.token) == authorizeEvent) {
                        gaplessPlaybackEngine.onAuthorize(authorizeEvent);
                    }
                }
                return;
            case 18:
                GaplessPlaybackEngine gaplessPlaybackEngine2 = (GaplessPlaybackEngine) target;
                ReleasePlayerTask2 releasePlayerTask2 = (ReleasePlayerTask2) payload;
                MediaPlayer mediaPlayer4 = (MediaPlayer) extra;
                try {
                    // Release is handed to the cached pool; if the pool rejects it, the player is
                    // released right here instead so it is not left unreleased.
                    gaplessPlaybackEngine2.cachedPool.execute(releasePlayerTask2);
                    return;
                } catch (RejectedExecutionException e) {
                    GaplessPlaybackEngine.releasePlayer(mediaPlayer4);
                    return;
                }
            case 19:
                GaplessPlaybackEngine gaplessPlaybackEngine3 = (GaplessPlaybackEngine) target;
                GaplessTrack gaplessTrack2 = (GaplessTrack) payload;
                FileCacheEntry entry = (FileCacheEntry) extra;
                // This elapsedRealtime stamp, taken before preparing, is passed to the
                // PreparedListener along with the track.
                long defaultFrequency3 = android.os.SystemClock.elapsedRealtime();
                MediaPlayer candidate = null;
                try {
                    gaplessPlaybackEngine3.queueDepth.getClass();
                    candidate = new MediaPlayer();
                    gaplessPlaybackEngine3.bindPlayerId(gaplessTrack2);
                    candidate.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build());
                    candidate.setDataSource(((File) entry.target).getAbsolutePath());
                    // The candidate is stored on the engine before prepareAsync, which lets the
                    // catch block tell a stored player from one that was never stored.
                    gaplessPlaybackEngine3.cancelHandoverTimers = candidate;
                    // Any existing chain poll is cancelled before a new watchdog is scheduled.
                    gaplessPlaybackEngine3.cancelChainPoll(null);
                    // Only while the engine is not released is a kind-4 PlaybackEngineTask
                    // scheduled 8000 ms out and kept in cancelScheduled, and the track is recorded
                    // as chainPollCarriage.
                    if (!gaplessPlaybackEngine3.released) {
                        gaplessPlaybackEngine3.chainPollCarriage = gaplessTrack2;
                        PlaybackEngineTask playbackEngineTask = new PlaybackEngineTask(gaplessPlaybackEngine3, gaplessTrack2, 4);
                        gaplessPlaybackEngine3.cancelScheduled = playbackEngineTask;
                        gaplessPlaybackEngine3.handler.postDelayed(playbackEngineTask, 8000);
                    }
                    candidate.setOnErrorListener(new PlayerErrorListener(gaplessPlaybackEngine3, 1, gaplessTrack2));
                    candidate.setOnPreparedListener(new PreparedListener(gaplessPlaybackEngine3, gaplessTrack2, defaultFrequency3, 0));
                    candidate.prepareAsync();
                    return;
                } catch (Exception e) {
                    android.util.Log.e("GaplessPlaybackEngine", "Failed prepareAsync for playId: " + gaplessTrack2.token, e);
                    // Unlike prepareMediaPlayer, any Exception is caught here. Under the engine's
                    // monitor, a candidate already stored on the engine is left in place and only
                    // an unstored one is released; the track is dropped with the failure text only
                    // if it is still the spare carriage.
                    synchronized (gaplessPlaybackEngine3) {
                        if (candidate != null && gaplessPlaybackEngine3.cancelHandoverTimers != candidate) {
                            try {
                                candidate.release();
                            } catch (Exception ex) {
                            }
                        }
                        if (gaplessPlaybackEngine3.isSpareCarriage(gaplessTrack2)) {
                            gaplessPlaybackEngine3.dropCarriage(gaplessTrack2, "prepare_failed: " + e.getMessage());
                        }
                    }
                    return;
                }
            case 20:
                EngineStartTask liveRoomDecider = (EngineStartTask) target;
                CompletedFrameTask first = (CompletedFrameTask) payload;
                SuppressedFrameLogger second = (SuppressedFrameLogger) extra;
                // Exactly one of the two tasks runs, chosen by the condition's value at this
                // moment; kind 27 repeats the same logic.
                if (liveRoomDecider.getAsBoolean()) {
                    first.run();
                    return;
                } else {
                    second.run();
                    return;
                }
            case 21:
                IgnoreListActivity activity9 = (IgnoreListActivity) target;
                Platform platform = (Platform) payload;
                LabelSet account = (LabelSet) extra;
                int defaultFilter = IgnoreListActivity.DEFAULT_FILTER;
                ApplyRepliesResult result3 = null;
                // A 404 posts IgnoreListTask2 and ends; any other ServiceException or a
                // RuntimeException leaves result3 null and falls through, so kind 23 is posted
                // with null and shows the failure toast.
                try {
                    result3 = (ApplyRepliesResult) activity9.fetcher.fetchWithRetry(new AuthorizedRequestTask(activity9, platform, account, 3));
                } catch (ServiceException e) {
                    if (e.errorCode == 404) {
                        activity9.runOnMainThread(new IgnoreListTask2(activity9, 0));
                        return;
                    }
                } catch (RuntimeException e) {
                }
                activity9.runOnMainThread(new PlaybackTask3(activity9, result3, platform, 23));
                return;
            case 22:
                IgnoreListActivity activity8 = (IgnoreListActivity) target;
                CancelableDialog dialog2 = (CancelableDialog) payload;
                StateSnapshot snapshot = (StateSnapshot) extra;
                // The snapshot is applied only if this dialog is still the activity's pick dialog,
                // so results for a replaced dialog are ignored; a null snapshot, from a failed
                // fetch in kind 24, reveals the error text instead.
                if (activity8.pickDialog == dialog2) {
                    if (snapshot == null) {
                        TextView error = (TextView) activity8.pickView.findViewById(2131362973);
                        error.setVisibility(0);
                        error.setText(2131886959);
                        return;
                    }
                    activity8.pickState = snapshot;
                    activity8.refreshPickList();
                    return;
                }
                return;
            case 23:
                IgnoreListActivity activity10 = (IgnoreListActivity) target;
                ApplyRepliesResult result4 = (ApplyRepliesResult) payload;
                Platform platform2 = (Platform) extra;
                activity10.busy = false;
                // A null result comes from a failed request. busy is cleared in both outcomes.
                if (result4 == null) {
                    activity10.showToast(activity10.getString(2131887004));
                    activity10.bindContent();
                    return;
                }
                // On success the selected id is cleared; if a selection exists it is rebuilt
                // around a copied per-platform map with this platform's entries replaced, leaving
                // the old selection object unchanged, while a null selection stays null.
                activity10.selectedId = "";
                ChannelSelection config3 = activity10.selection;
                if (config3 != null) {
                    ArrayList list = result4.entries;
                    EnumMap entriesByPlatform = new EnumMap((Map) config3.itemsByPlatform);
                    entriesByPlatform.put(platform2, list);
                    activity10.selection = new ChannelSelection(config3.maxCount, config3.enabled, entriesByPlatform);
                }
                activity10.bindContent();
                return;
            case 24:
                IgnoreListActivity activity11 = (IgnoreListActivity) target;
                Platform platform3 = (Platform) payload;
                CancelableDialog dialog3 = (CancelableDialog) extra;
                int defaultFilter2 = IgnoreListActivity.DEFAULT_FILTER;
                StateSnapshot snapshot2 = null;
                try {
                    // A ServiceException or RuntimeException leaves snapshot2 null; kind 22 is
                    // posted either way so the dialog can show either the list or the error.
                    snapshot2 = (StateSnapshot) activity11.fetcher.fetchWithRetry(new CallbackAdapter(activity11, 7, platform3));
                } catch (ServiceException | RuntimeException e) {
                }
                activity11.runOnMainThread(new PlaybackTask3(activity11, dialog3, snapshot2, 22));
                return;
            case 25:
                InteractionSession session5 = (InteractionSession) target;
                StatusInfo status = (StatusInfo) payload;
                FlagSet merged = (FlagSet) extra;
                // The merged flags are stored in the static sessions map and as pendingState, the
                // acknowledged status leaves the queue, and every status still queued is layered
                // on top to form state; with B and C still queued, state becomes
                // merged.with(B).with(C) in queue order.
                InteractionSession.sessions.put(session5.sessionKey, merged);
                session5.pendingState = merged;
                ArrayDeque<StatusInfo> pending = session5.pendingQueue;
                pending.remove(status);
                for (StatusInfo pendingStatus : pending) {
                    merged = merged.with(pendingStatus.code, pendingStatus.retryable);
                }
                session5.state = merged;
                session5.releaseSlot();
                session5.refreshHost();
                return;
            case 26:
                // Kind 26 prepares a player for the legacy engine in the helper below.
                prepareMediaPlayer();
                return;
            case 27:
                EngineStartTask condition2 = (EngineStartTask) target;
                CompletedFrameTask term = (CompletedFrameTask) payload;
                SuppressedFrameLogger end = (SuppressedFrameLogger) extra;
                if (condition2.getAsBoolean()) {
                    term.run();
                    return;
                } else {
                    end.run();
                    return;
                }
            case 28:
                LiveSlotsFragment listFragment = (LiveSlotsFragment) target;
                String accountKey = (String) extra;
                Integer clickCount = (Integer) payload;
                // The key leaves requestedKeys whatever the outcome, so it can be requested again;
                // a null count stores nothing. The alert card is rebound only when the page's
                // import state belongs to this same key.
                listFragment.requestedKeys.remove(accountKey);
                if (clickCount != null) {
                    listFragment.tagPositions.put(accountKey, clickCount);
                    DecodedSlotsPayload pageState = listFragment.pageState;
                    if (pageState != null) {
                        OrganizeProgress contact = (OrganizeProgress) pageState.importState;
                        if (contact != null && accountKey.equals(contact.id)) {
                            listFragment.bindAlertCard(contact);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                LoginActivity activity12 = (LoginActivity) target;
                ChannelStore request = (ChannelStore) payload;
                String responseCode = (String) extra;
                int defaultFrequency4 = LoginActivity.FLAG_NONE;
                // For a live activity, a handled request with a stored token logs in with that
                // token. Otherwise an error text is chosen: for a decision of kind 1, a fixed
                // string resource when its reason is non-empty; for other kinds, the reason itself
                // when responseCode is non-empty; with no decision, an empty string. For example,
                // kind 2, responseCode non-empty and reason r shows r.
                if (!activity12.isFinishing() && !activity12.isDestroyed()) {
                    if (request.handled && !activity12.credentialStore.getToken().isEmpty()) {
                        activity12.loginWithToken(activity12.credentialStore.getToken());
                        return;
                    }
                    RetryDecision callRequest = (RetryDecision) request.decision;
                    String responseBody = "";
                    if (callRequest != null) {
                        String errorMessage = callRequest.reason;
                        if (callRequest.kind == 1) {
                            if (!errorMessage.isEmpty()) {
                                responseBody = activity12.getString(2131886749);
                            }
                        } else if (!responseCode.isEmpty()) {
                            responseBody = errorMessage;
                        }
                    }
                    activity12.showLoginError(responseBody);
                    return;
                }
                return;
        }
    }

    /**
     * All three constructors fill the same four fields and differ only in argument order; this one
     * takes kind first and a String extra.
     */
    public PlaybackTask3(int kind, Object target, Object payload, String extra) {
        this.kind = kind;
        this.extra = extra;
        this.target = target;
        this.payload = payload;
    }

    /**
     * This form takes a component as target, a String extra, and kind last.
     */
    public PlaybackTask3(ComponentCallbacks componentCallbacks, String extra, Object payload, int kind) {
        this.kind = kind;
        this.target = componentCallbacks;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * The general form used for the follow-up tasks posted inside run, such as kinds 12, 22 and
     * 23.
     */
    public PlaybackTask3(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Prepares the legacy engine's player the same way kind 19 does for the newer engine: the
     * candidate is stored as handoffPlayer before prepareAsync and a start watchdog is armed. Only
     * IOException and IllegalStateException are caught; on those, a candidate that never became
     * handoffPlayer is released, and the track is failed only if it is still the engine's prepared
     * item.
     */
    private final void prepareMediaPlayer() {
        LegacyGaplessEngine gaplessPlaybackEngine = (LegacyGaplessEngine) target;
        GaplessTrack gaplessTrack = (GaplessTrack) payload;
        FileCacheEntry entry = (FileCacheEntry) extra;
        long defaultFrequency = android.os.SystemClock.elapsedRealtime();
        MediaPlayer candidate = null;
        try {
            candidate = new MediaPlayer();
            gaplessPlaybackEngine.bindPlayerInstance(gaplessTrack);
            candidate.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build());
            candidate.setDataSource(((File) entry.target).getAbsolutePath());
            gaplessPlaybackEngine.handoffPlayer = candidate;
            gaplessPlaybackEngine.armStartWatchdog(gaplessTrack);
            candidate.setOnErrorListener(new PlayerErrorListener(gaplessPlaybackEngine, 2, gaplessTrack));
            candidate.setOnPreparedListener(new PreparedListener(gaplessPlaybackEngine, gaplessTrack, defaultFrequency, 1));
            candidate.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            android.util.Log.e("LegacyGaplessPlaybackEngine", "Failed prepareAsync for playId: " + gaplessTrack.token, e);
            synchronized (gaplessPlaybackEngine) {
                if (candidate != null && gaplessPlaybackEngine.handoffPlayer != candidate) {
                    try {
                        candidate.release();
                    } catch (Exception ex) {
                    }
                }
                if (gaplessPlaybackEngine.preparedItem == gaplessTrack) {
                    gaplessPlaybackEngine.failPrepared(gaplessTrack, "prepare_failed: " + e.getMessage());
                }
            }
        }
    }
}
