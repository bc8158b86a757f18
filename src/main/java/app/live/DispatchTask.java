/*
 * Runs one of many small UI-thread and worker-thread callbacks, picked by the int kind: cases 0
 * through 28 are listed, and every other value falls to the default handler. Each case casts
 * target and payload to the types that case expects. Most cases compare generation with a request
 * counter on the target and drop results that arrive after a newer request. In some cases
 * generation instead carries a result code, a string resource id or a revision. Cases 0 and 7 make
 * blocking calls and hand their results back through runOnUiThread. The other cases mostly update
 * views or state directly.
 */
package app.live;

import auth.ErrorCodes;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.dispatch.ImportResultTask;
import app.sheet.SheetAnimator;
import app.livecollector.CollectorHandler;
import okhttp3.WebSocket;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.LinkImportPasteActivity;
import com.obtaza.ailive.LinkImportPickActivity;
import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.MandatoryUpdateActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.ReferenceScriptActivity;
import com.obtaza.ailive.SlotPasteActivity;
import com.obtaza.ailive.StatsReportActivity;
import com.obtaza.ailive.StoreInfoActivity;
import com.obtaza.ailive.VoiceCloneActivity;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;

/**
 * Runnable shared by many screens; {@code kind} selects which callback to run
 * against {@code target} with {@code generation} and {@code payload}.
 */
public final class DispatchTask implements Runnable {
    /**
     * Usually matched against a request counter on the target to detect stale results. Case 15
     * reads it as a result code, case 16 as a string resource id, and case 28 as a draft revision.
     */
    public final int generation;
    /**
     * Cast to a different type in each case. A payload that does not fit its kind fails with
     * ClassCastException when run.
     */
    public final Object payload;
    /**
     * The object each handler acts on: an activity, fragment, service, view or helper, depending
     * on kind. Cases 19 and 20 reach their fragment one level further through the target's own
     * target field.
     */
    public final Object target;
    /**
     * Chooses the branch in run; fixed at construction, since all four fields are final.
     */
    public final int kind;

    /**
     * Takes generation before payload. Callers holding an int and an Object in that order pick
     * this overload without boxing.
     */
    public DispatchTask(Object target, int generation, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.payload = payload;
    }

    /**
     * Same fields as the other constructor with payload and generation swapped in the argument
     * list; the resulting object is identical either way.
     */
    public DispatchTask(Object target, Object payload, int generation, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Each case ends in its own return, so no case falls through into the next one.
        switch (kind) {
            case 0: {
                AiScriptActivity activity = (AiScriptActivity) target;
                String userId = (String) payload;
                int gen = generation;
                // The token is read once and reused for both backend calls and for the
                // auth-failure handler, so all three see the same value.
                String token = activity.sessionStore.getToken();
                Entitlement result;
                try {
                    // Blocking call; this case must run off the main thread, which is why both
                    // outcomes go back through runOnUiThread.
                    result = activity.repository.loadScript(activity.backendUrl, userId, token);
                } catch (ApiException2 error) {
                    // On a script failure the auth handler returns an action code that travels to
                    // the UI as ResultRunnable kind 0. The quota fetch below is skipped entirely.
                    int action = ErrorCodes.handleAuthFailure(activity, activity.sessionStore,
                            activity.backendUrl, error, token, null,
                            new AiScriptActivityTask(activity, 2));
                    activity.runOnUiThread(new ResultRunnable(activity, gen, action, error, 0));
                    return;
                }
                FileCacheEntry produced;
                try {
                    // A failed quota fetch is not fatal: produced becomes null and the loaded
                    // script is still delivered.
                    produced = activity.cloudSync.fetchQuotaSummary(activity.backendUrl, userId, token);
                } catch (ProcessingException | RuntimeException ignored) {
                    produced = null;
                }
                // Carries gen so the UI-side runnable can discard the result if a newer load has
                // started.
                activity.runOnUiThread(new TaskRunnable2(activity, gen, produced, result, 0));
                return;
            }
            case 1: {
                AssistantForegroundService service = (AssistantForegroundService) target;
                ServiceSession sessionInfo = (ServiceSession) payload;
                int gen = generation;
                // Identity comparison with activeSession: a callback from a session that has since
                // been replaced, or one arriving after a stop, does nothing.
                if (!service.stopRequested && service.activeSession == sessionInfo) {
                    service.closeSession();
                    // Reconnect work runs only when closing left the service disconnected. The
                    // order is reset, failure handling, then scheduling with this gen.
                    if (!service.isConnected()) {
                        service.resetConnection();
                        service.handleFailure();
                        service.scheduleReconnect(gen);
                    }
                }
                return;
            }
            case 2: {
                AssistantForegroundService service = (AssistantForegroundService) target;
                int gen = generation;
                String action = (String) payload;
                // Without a scheduler, every command, including continue and drain, becomes an
                // immediate reconnect.
                if (service.reconnectScheduler == null) {
                    service.cancelPendingTimer();
                    service.triggerReconnect("immediate", gen);
                    return;
                }
                // A null action is treated as empty and surrounding spaces are trimmed, so " drain
                // " matches drain. Unrecognised text reaches the generic trigger at the end.
                String command = action == null ? "" : action.trim();
                if ("continue".equals(command)) {
                    ReconnectScheduler scheduler = service.reconnectScheduler;
                    // The store is created before taking the lock and set to null when the
                    // scheduler is not in state 2. Dispatch happens after the lock is released.
                    DraftRecoveryStore next = new DraftRecoveryStore(8, false);
                    synchronized (scheduler.lock) {
                        // State 2 with suppressed false is the only situation continue acts on;
                        // otherwise next becomes null and nothing is dispatched.
                        if (scheduler.state != 2 || scheduler.suppressed) {
                            next = null;
                        } else {
                            // Moves to state 1 and zeroes the start time, cooldown and remaining
                            // seconds. The snapshot is taken inside the lock so it matches this
                            // change.
                            scheduler.state = 1;
                            scheduler.stateStartedAt = 0L;
                            scheduler.cooldownSeconds = 0L;
                            scheduler.remainingSeconds = 0L;
                            next.primary = scheduler.snapshot();
                        }
                    }
                    if (next != null) {
                        scheduler.dispatch(next);
                    }
                    // The pending timer is cancelled whether or not the state changed.
                    service.cancelPendingTimer();
                    return;
                }
                if ("drain".equals(command)) {
                    ReconnectScheduler scheduler = service.reconnectScheduler;
                    DraftRecoveryStore afterDecision = new DraftRecoveryStore(8, false);
                    synchronized (scheduler.lock) {
                        if (scheduler.state != 2 || scheduler.suppressed) {
                            afterDecision = null;
                        } else {
                            // Setting suppressed makes any concurrent continue or drain see a busy
                            // scheduler and back off while the probe below runs without the lock.
                            scheduler.suppressed = true;
                            afterDecision.primary = scheduler.snapshot();
                        }
                    }
                    // Only probe when this call took over a waiting scheduler.
                    if (afterDecision != null) {
                        scheduler.dispatch(afterDecision);
                        int decision;
                        try {
                            // Any exception from the probe counts as decision 3. Only decision 1
                            // leads to state 3 below.
                            decision = scheduler.primary.check();
                        } catch (Exception ignored) {
                            decision = 3;
                        }
                        // Time and fallback are read outside the lock, so the probe and these
                        // reads do not block other scheduler users.
                        long probeAt = scheduler.clock.now();
                        long fallback = scheduler.readServiceValue();
                        DraftRecoveryStore followUp = new DraftRecoveryStore(8, false);
                        synchronized (scheduler.lock) {
                            // suppressed is cleared on every path here, so the drain claim never
                            // outlives this block.
                            scheduler.suppressed = false;
                            // If another caller moved the scheduler out of state 2 during the
                            // probe, only its current snapshot is sent and the decision is
                            // dropped.
                            if (scheduler.state != 2) {
                                followUp.primary = scheduler.snapshot();
                            } else if (decision == 1) {
                                // Decision 1: state 3, with lastAttemptAt set to the probe time
                                // and the remaining time derived from the fallback milliseconds.
                                scheduler.state = 3;
                                scheduler.stateStartedAt = 0L;
                                scheduler.cooldownSeconds = 0L;
                                scheduler.lastAttemptAt = probeAt;
                                scheduler.setRemainingFromMillis(fallback);
                                followUp.primary = scheduler.snapshot();
                            } else {
                                scheduler.enterPausedState("immediate", followUp);
                            }
                        }
                        // Sent after leaving the lock, like the other dispatches in this case.
                        scheduler.dispatch(followUp);
                    }
                    // Runs even when drain claimed nothing, so a scheduler that is already waiting
                    // still gets its reconnect notice and retry.
                    if (service.reconnectScheduler.isWaiting()) {
                        service.showReconnecting();
                        service.scheduleRetry();
                    }
                    return;
                }
                if ("immediate".equals(command)) {
                    // The requesting or waiting check is made without the lock and repeated under
                    // it with states 2 and 3. If the state moved away in between, the method
                    // returns without dispatching.
                    if (service.reconnectScheduler.isRequesting() || service.reconnectScheduler.isWaiting()) {
                        ReconnectScheduler scheduler = service.reconnectScheduler;
                        DraftRecoveryStore manualAction = new DraftRecoveryStore(8, false);
                        synchronized (scheduler.lock) {
                            if (scheduler.state == 2 || scheduler.state == 3) {
                                scheduler.enterPausedState("immediate", manualAction);
                            } else {
                                return;
                            }
                        }
                        scheduler.dispatch(manualAction);
                    } else {
                        // No request or wait is in progress, so the service starts a fresh
                        // reconnect tagged with gen.
                        service.cancelPendingTimer();
                        service.triggerReconnect("immediate", gen);
                    }
                    return;
                }
                // Reached for any other command, including empty text. The prior state is captured
                // under the lock before onTrigger changes it.
                int previousState;
                ReconnectScheduler scheduler = service.reconnectScheduler;
                synchronized (scheduler.lock) {
                    previousState = scheduler.state;
                }
                service.reconnectScheduler.onTrigger();
                if (service.reconnectScheduler.isRequesting() || service.reconnectScheduler.isWaiting()) {
                    service.showReconnecting();
                }
                // Coming from state 3, the notice can still show but no new retry is scheduled.
                // From any other state, a waiting scheduler gets one.
                if (previousState != 3 && service.reconnectScheduler.isWaiting()) {
                    service.scheduleRetry();
                }
                return;
            }
            case 3: {
                ActivityHelper manager = (ActivityHelper) target;
                int gen = generation;
                WebSocket targetListener = (WebSocket) payload;
                // The socket must belong to the current request, the service must be connected,
                // and the socket must still be the rotation slot. Otherwise it is closed with
                // 1000, the normal-closure code.
                if (!manager.service.isCurrentRequest(gen)
                        || !manager.service.isConnected()
                        || targetListener != manager.service.rotationSlot) {
                    ((WebSocket) targetListener).close(1000, "stale authentication rotation");
                    return;
                }
                try {
                    // OkHttp's send returns false when the socket is closing or closed or its
                    // outgoing queue is full. That case and a JSON build failure both go to
                    // onSubscribeFailed.
                    String payloadText = PlaybackProtocol.buildSubscribeMessage(
                            manager.service.sessionToken, manager.service.subscriberId);
                    WebSocket sink = (WebSocket) targetListener;
                    if (!sink.send(payloadText)) {
                        manager.service.onSubscribeFailed(gen, sink);
                    }
                } catch (JSONException ignored) {
                    manager.service.onSubscribeFailed(gen, targetListener);
                }
                return;
            }
            case 4: {
                ActivityHelper manager = (ActivityHelper) target;
                int gen = generation;
                WebSocket targetListener = (WebSocket) payload;
                // Unlike case 3, the socket is compared with currentSlot and must also not be
                // closing.
                if (manager.service.isCurrentRequest(gen) && manager.service.isConnected()
                        && targetListener == manager.service.currentSlot && !manager.service.socket.closing) {
                    Log.i("AiLiveAssistant", "WebSocket connected, subscribing.");
                    // elapsedRealtime is monotonic, so the connected time is unaffected by
                    // wall-clock changes.
                    manager.service.connectedAt = SystemClock.elapsedRealtime();
                    try {
                        String payloadText = PlaybackProtocol.buildSubscribeMessage(
                                manager.service.sessionToken, manager.service.subscriberId);
                        WebSocket sink = (WebSocket) targetListener;
                        // A refused send is reported as an IOException through onSubscribeError, a
                        // different path from case 3's onSubscribeFailed.
                        if (!sink.send(payloadText)) {
                            manager.service.onSubscribeError(gen, sink,
                                    new IOException("Could not send subscribe."));
                        }
                    } catch (JSONException ignored) {
                        // A payload build failure posts an error notice, passing false as the
                        // second argument, instead of calling onSubscribeError.
                        Log.w("AiLiveAssistant", "Could not build the WebSocket subscribe payload.");
                        manager.service.postNotice(
                                new ChannelConfig("error",
                                        manager.service.getString(R.string.notification_error_title),
                                        manager.service.resolveText(manager.service.getString(R.string.notification_error_message)),
                                        manager.service.sessionToken, manager.service.account.username,
                                        manager.service.account.tenantRole, true),
                                false
                        );
                    }
                } else {
                    ((WebSocket) targetListener).close(1000, "stale session");
                }
                return;
            }
            case 5: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                int gen = generation;
                ChannelSelection initialSelection = (ChannelSelection) payload;
                // All five conditions must hold; a null selection or stale gen leaves
                // pendingConfig untouched.
                if (!activity.isDestroyed() && !activity.isFinishing()
                        && gen == activity.requestId && activity.canApply()
                        && initialSelection != null) {
                    activity.pendingConfig = initialSelection;
                    activity.applyConfig();
                    activity.refreshUi();
                }
                return;
            }
            case 6: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                int gen = generation;
                FlaggedList reasons = (FlaggedList) payload;
                // Staleness here is judged by latestRequestId, not requestId as in case 5.
                if (activity.isFinishing() || activity.isDestroyed() || gen != activity.latestRequestId) {
                    return;
                }
                List<String> codes = reasons.items;
                boolean flagged = reasons.flag;
                // An empty list gives empty text. Text and flag are still stored, so clearing all
                // reasons counts as a change.
                boolean hasReason = !codes.isEmpty();
                String text = "";
                if (hasReason) {
                    StringBuilder builder = new StringBuilder();
                    for (String code : codes) {
                        if (builder.length() > 0) {
                            // Example: codes ["a", null] gives the text for "a" followed by "；"
                            // and then an empty label for the null code.
                            builder.append("；");
                        }
                        // A null or empty code contributes an empty label. Any other code is shown
                        // as is unless a string named live_script_reason_ plus that code exists.
                        String label = code == null ? "" : code;
                        if (code != null && !code.isEmpty()) {
                            // getIdentifier returns 0 when no resource with that name exists,
                            // which keeps the raw code as the label.
                            int resource = activity.getResources().getIdentifier(
                                    "live_script_reason_" + code, "string", activity.getPackageName());
                            if (resource != 0) {
                                label = activity.getString(resource);
                            }
                        }
                        builder.append(label);
                    }
                    text = builder.toString();
                }
                // The first result always counts as changed because stateKnown starts out false.
                boolean changed = !activity.stateKnown
                        || activity.lastFlag != flagged
                        || !activity.lastText.equals(text);
                activity.stateKnown = true;
                activity.lastFlag = flagged;
                activity.lastText = text;
                // Status views refresh on every result; reasons and flag are re-rendered only when
                // something differed.
                activity.refreshStatusViews();
                if (changed) {
                    activity.renderReasons();
                    activity.renderFlag();
                }
                return;
            }

            case 7: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                String configId = (String) payload;
                int gen = generation;
                ResolvedRoom selection = null;
                try {
                    // Blocking fetch with retry, so this case must run off the main thread. Both
                    // fetch exceptions end as a null selection.
                    selection = (ResolvedRoom) activity.scriptChecker.fetchWithRetry(
                            new CallbackAdapter(activity, 2, configId));
                } catch (ServiceException | RuntimeException ignored) {
                    selection = null;
                }
                // Posted as TaskRunnable2 kind 11 along with configId, so the UI side can check
                // gen against the latest request.
                activity.runOnUiThread(new TaskRunnable2(activity, gen, selection, configId, 11));
                return;
            }

            case 8: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                int gen = generation;
                Exception error = (Exception) payload;
                // Only the latest preview request may show the toast.
                if (gen != activity.previewRequestId || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The detail is the exception's message formatted into the connection-failed
                // string.
                Toast.makeText(activity, activity.getString(R.string.live_config_connection_failed_detail,
                        error.getMessage()), Toast.LENGTH_LONG).show();
                return;
            }
            case 9: {
                View view = (View) target;
                int gen = generation;
                CustomerDetail customer = (CustomerDetail) payload;
                // The current session and a single Instant are captured once and used for the
                // whole form build and plan check.
                UsageLimit session = LiveHelpers.getCurrentSession();
                Instant referenceTime = Instant.now();
                SettingRow cardData = ActivityHelper.checkPlan(
                        view.getContext(), gen, ChannelCustomerDetailActivity.buildFormData(view, gen, customer, referenceTime), session);
                // The start control's enabled state follows the computed row, so a disabled plan
                // also blocks starting.
                ViewUtils.bindSettingRow(view.findViewById(R.id.channel_quota_duration_row), cardData);
                view.findViewById(R.id.issue_codes_start).setEnabled(cardData.enabled);
                return;
            }
            case 10: {
                IgnoreListActivity activity = (IgnoreListActivity) target;
                int gen = generation;
                ChannelSelection selection = (ChannelSelection) payload;
                if (gen != activity.requestId) {
                    return;
                }
                // Loading ends even on failure; the stored selection is replaced only when a new
                // one arrived.
                activity.loading = false;
                if (selection != null) {
                    activity.selection = selection;
                }
                activity.bindContent();
                // openAccount is a one-shot pending action. It is cleared before being acted on,
                // and a failed load consumes it without running it.
                if (activity.openAccount.isEmpty()) {
                    return;
                }
                String action = activity.openAccount;
                activity.openAccount = "";
                if (selection == null) {
                    return;
                }
                if ("manual".equals(action)) {
                    activity.showAddDialog();
                } else if ("picker".equals(action) && activity.selection != null) {
                    // A null platform falls back to DOUYIN. A missing or empty list for that
                    // platform shows the empty hint.
                    List items = activity.selection.itemsByPlatform.get(
                            activity.platform == null ? Platform.DOUYIN : activity.platform);
                    if ((items == null ? Collections.<String>emptyList() : items).size() == 0) {
                        activity.showEmptyHint();
                    }
                }
                return;
            }
            case 11: {
                LinkImportPasteActivity activity = (LinkImportPasteActivity) target;
                int gen = generation;
                SyncSnapshot snapshotInfo = (SyncSnapshot) payload;
                // A stale or finishing screen ignores the result. Otherwise the progress screen
                // opens for the snapshot's actorId and this screen closes.
                if (gen != activity.requestId || activity.isFinishing()) {
                    return;
                }
                ActivityHelper.openLinkImportProgress(activity, activity.backendUrl, snapshotInfo.actorId);
                activity.finish();
                return;
            }
            case 12: {
                LinkImportPickActivity activity = (LinkImportPickActivity) target;
                int gen = generation;
                SyncSnapshot detected = (SyncSnapshot) payload;
                if (gen != activity.requestId || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                SheetAnimator picked = (SheetAnimator) detected.candidateHash;
                // Only the "picking" role with a candidate rebuilds the pick list. Any other
                // result hands off to the progress screen for importId.
                if (detected.tenantRole.equals("picking") && picked != null) {
                    // Previous picks come from the live selection if there is one, else from
                    // restoredPicks. When both are null the new selection keeps its own picks.
                    ArrayList<String> previous = activity.selection != null
                            ? activity.selection.collectActiveNames() : activity.restoredPicks;
                    DraftRecoveryStore updated = new DraftRecoveryStore(picked);
                    SheetAnimator draft = (SheetAnimator) updated.primary;
                    activity.selection = updated;
                    if (previous != null) {
                        // The set is cleared and refilled with previous titles that still exist,
                        // in their old order, capped at pendingState. Example: previous A, B, C;
                        // candidates A and C; cap 1. The result is {A}, since B is missing and C
                        // hits the cap.
                        LinkedHashSet<String> picks = (LinkedHashSet<String>) updated.secondary;
                        picks.clear();
                        for (String title : previous) {
                            ScriptInfo video = null;
                            // Linear search by exact title; the first candidate with that title
                            // counts.
                            for (ScriptInfo candidate : (List<ScriptInfo>) draft.behavior) {
                                if (candidate.title.equals(title)) {
                                    video = candidate;
                                    break;
                                }
                            }
                            if (video != null && picks.size() < draft.pendingState) {
                                picks.add(title);
                            }
                        }
                    }
                    // Switches from the status message to the pick rows and title.
                    activity.findViewById(R.id.pick_status).setVisibility(View.GONE);
                    activity.findViewById(R.id.pick_rows).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.pick_title).setVisibility(View.VISIBLE);
                    activity.refreshViews();
                    return;
                }
                ActivityHelper.openLinkImportProgress(activity, activity.backendUrl, activity.importId);
                activity.finish();
                return;
            }
            case 13: {
                LinkImportPickActivity activity = (LinkImportPickActivity) target;
                int gen = generation;
                ApiException2 failure = (ApiException2) payload;
                if (gen != activity.requestId || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A missing import closes the screen after a toast. Other failures keep it open
                // and show the scan error in pick_status.
                if (failure.code.equals("LINK_IMPORT_NOT_FOUND")) {
                    Toast.makeText(activity, R.string.link_import_unusable_message, Toast.LENGTH_LONG).show();
                    activity.finish();
                    return;
                }
                String text = activity.getString(R.string.link_import_scan_failed, LiveHelpers.networkOrGenericError(activity, failure));
                TextView message = activity.findViewById(R.id.pick_status);
                message.setVisibility(View.VISIBLE);
                message.setText(text);
                return;
            }
            case 14: {
                RetryController scheduler = (RetryController) target;
                Runnable task = (Runnable) payload;
                int gen = generation;
                try {
                    // Runs the task on the current thread. A RuntimeException is swallowed and
                    // replaced by ImportResultTask with code 3 on the same controller; other
                    // Throwables propagate.
                    task.run();
                } catch (RuntimeException ignored) {
                    scheduler.execute(new ImportResultTask(scheduler, gen, 3));
                }
                return;
            }
            case 15: {
                IndexedValue page = (IndexedValue) target;
                int gen = generation;
                String id = (String) payload;
                // Only code 0 has a branch; every other code falls through to the voice clone
                // handling below.
                switch (page.code) {
                    case 0: {

                        LiveStatusFragment fragment = (LiveStatusFragment) page.payload;
                        fragment.probeRunning = false;
                        // probeFlagged needs result 3 and a non-empty id. probeRunning is cleared
                        // before the session check, so it resets even when nothing else happens.
                        fragment.probeFlagged = gen == 3 && !id.isEmpty();
                        if (fragment.statusCard == null || fragment.getContext() == null) {
                            return;
                        }
                        // Here gen is a result code: 1 stops the timeout and may start the
                        // one-time settlement task, and any other value arms the delayed probe.
                        if (gen == 1) {
                            fragment.cancelProbeTimeout();
                            // The task starts at most once per fragment, and only while the
                            // executor is live, a runtime store exists and RuntimeStore.current is
                            // null.
                            if (!fragment.noticeShown && fragment.executor != null
                                    && !fragment.executor.isShutdown()
                                    && fragment.runtimeStore != null && RuntimeStore.current == null) {
                                fragment.noticeShown = true;
                                ChannelConfig state = fragment.runtimeStore.readRuntimeState();
                                // Values are read here and passed into the task. A missing
                                // session id, account or storage becomes an empty string.
                                String appVersion = state.host == null ? "" : state.host.trim();
                                String appId = fragment.userId;
                                String channel = fragment.account == null ? "" : (String) fragment.account.method;
                                String token = fragment.storage != null ? fragment.storage.getToken() : "";
                                // The application context outlives the fragment, and it goes to
                                // the background task.
                                Context appContext = fragment.requireContext().getApplicationContext();
                                RuntimeStore cacheStore = fragment.runtimeStore;
                                fragment.executor.execute(new SettlementTask(
                                        fragment, appVersion, appId, channel, token, appContext, cacheStore, 0));
                            }
                        } else if (!fragment.probeTimeoutScheduled && fragment.statusCard != null
                                && fragment.isResumed()) {
                            // probeTimeoutScheduled keeps a second delayed probe from being queued.
                            // The refresh runs 30000 ms (30 s) later.
                            fragment.probeTimeoutScheduled = true;
                            fragment.mainHandler.postDelayed(fragment.probeTimeoutTask, 30000L);
                        }
                        // Reached on both branches, after the status card and context checks have
                        // passed.
                        fragment.renderUi();
                        return;
                    }
                }
                VoiceCloneActivity activity = (VoiceCloneActivity) page.payload;
                // busy is cleared before the lifecycle check, so it resets even when the screen is
                // closing.
                activity.busy = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (gen == 1) {
                    activity.showStatus("", false);
                    activity.finishSuccess();
                } else {
                    // Code 2 shows the submit-failed text; any code other than 1 or 2 shows the
                    // generic request failure.
                    activity.showStatus(gen == 2 ? activity.getString(R.string.status_submit_failed)
                            : activity.getString(R.string.status_request_failed), true);
                }
                return;
            }
            case 16: {
                LoginActivity activity = (LoginActivity) target;
                // generation carries a string resource id here, not a request counter.
                int messageId = generation;
                String debugText = (String) payload;
                activity.showLoginError(activity.getString(messageId));
                // Only expired-license and invalid-activation messages also open the activation
                // dialog, mode 4, with the debug text.
                if (messageId == R.string.license_expired || messageId == R.string.activation_session_invalid) {
                    LiveHelpers.showActivationDialog(activity, debugText, 4, null, null);
                }
                return;
            }
            case 17: {
                ProfileFragment fragment = (ProfileFragment) target;
                int gen = generation;
                DistributorInfo info = (DistributorInfo) payload;
                // A stale result or missing rows leaves both rows unchanged.
                if (gen != fragment.profileRequestId || fragment.quotaRow == null || fragment.quotaDetailRow == null) {
                    return;
                }
                // Both quota rows show together when distributor info exists and hide together
                // when it is null.
                int visibility = info != null ? View.VISIBLE : View.GONE;
                fragment.quotaRow.setVisibility(visibility);
                fragment.quotaDetailRow.setVisibility(visibility);
                return;
            }
            case 18: {
                ProfileFragment fragment = (ProfileFragment) target;
                int gen = generation;
                CancelableDialog dialog = (CancelableDialog) payload;
                if (gen != fragment.dialogRequestId) {
                    return;
                }
                // Busy state is turned off for this dialog before it is dismissed and the success
                // toast shows.
                fragment.setRedeemBusy(false, dialog);
                dialog.dismiss();
                fragment.showToast(fragment.getString(R.string.distributor_quota_redeem_success));
                return;
            }
            case 19: {
                CollectorHandler parent = (CollectorHandler) target;
                int gen = generation;
                BroadcastResult status = (BroadcastResult) payload;
                // The fragment sits behind the handler's target; its loadRequestId decides
                // staleness.
                ProfileFragment fragment = (ProfileFragment) parent.target;
                if (gen != fragment.loadRequestId) {
                    return;
                }
                fragment.setLoading(false);
                String message = status.releaseNotes;
                String note = status.versionName;
                // A failed check marks the legacy plan, clears the note and offers only "continue
                // using" through ForwardingRunnable kind 1.
                if (!status.success) {
                    fragment.isLegacyPlan = true;
                    fragment.updateNote = "";
                    fragment.updateVersionLabel();
                    View view = fragment.loadingView;
                    if (view != null) {
                        ForwardingRunnable retry = new ForwardingRunnable(fragment, 1);
                        Resources res = view.getResources();
                        ViewUtils.bindUpdateDialogContent(view, res.getString(R.string.update_check_failed_title),
                                null, true, null, res.getString(R.string.continue_using), retry);
                    }
                    return;
                }
                fragment.isLegacyPlan = false;
                // The stored note is trimmed with null as empty, while the raw versionName goes
                // into the mandatory-update extras.
                fragment.updateNote = note == null ? "" : note.trim();
                fragment.updateVersionLabel();
                // A mandatory update leaves the progress dialog and launches the update screen
                // with version, code, notes and download URL.
                if (status.mandatory) {
                    fragment.dismissProgressDialog();
                    fragment.startActivity(new Intent(fragment.requireContext(), MandatoryUpdateActivity.class)
                            .putExtra("version_name", note)
                            .putExtra("version_code", status.versionCode)
                            .putExtra("notes", message)
                            .putExtra("download_url", status.downloadUrl));
                } else if (fragment.loadingView != null) {
                    String versionText = note != null ? note : "";
                    ActionRunnable4 downloadAction = new ActionRunnable4(fragment, 7, status);
                    ForwardingRunnable retry = new ForwardingRunnable(fragment, 1);
                    Resources res = fragment.loadingView.getResources();
                    // Blank release notes fall back to the update_content_missing text.
                    String safeMessage = message.trim();
                    TextView notesView = fragment.loadingView.findViewById(R.id.turnStatus);
                    notesView.setText(safeMessage.isEmpty() ? res.getString(R.string.update_content_missing) : safeMessage);
                    // Shows mixedOverlay and hides backgroundOverlay; case 20 does the reverse.
                    fragment.loadingView.findViewById(R.id.mixedOverlay).setVisibility(View.VISIBLE);
                    fragment.loadingView.findViewById(R.id.backgroundOverlay).setVisibility(View.GONE);
                    ViewUtils.bindUpdateDialogContent(fragment.loadingView,
                            res.getString(R.string.update_available, versionText),
                            res.getString(R.string.update_time_saving_tip), true,
                            downloadAction, res.getString(R.string.update_now), retry);
                }
                return;
            }
            case 20: {
                CollectorHandler parent = (CollectorHandler) target;
                int gen = generation;
                ApiException5 error = (ApiException5) payload;
                String errorDetail = error.detail;
                ProfileFragment fragment = (ProfileFragment) parent.target;
                if (gen != fragment.loadRequestId) {
                    return;
                }
                fragment.setLoading(false);
                if (fragment.loadingView == null) {
                    return;
                }
                String displayError;
                // Checks run in order: a 401 code wins over any detail, then known detail codes,
                // then the exception message, then the generic text. Example: 401 with
                // NETWORK_ERROR shows the account issue.
                if (error.code == 401) {
                    displayError = fragment.getString(R.string.update_account_issue);
                } else if ("UPDATE_UNAVAILABLE".equals(errorDetail)) {
                    displayError = fragment.getString(R.string.update_service_missing);
                } else if ("NETWORK_ERROR".equals(errorDetail)) {
                    displayError = fragment.getString(R.string.update_network_error);
                } else if (error.getMessage() != null) {
                    displayError = error.getMessage();
                } else {
                    displayError = fragment.getString(R.string.update_check_failed);
                }
                // Kind 0 retries the check; kind 1 is the same "continue using" action as in case
                // 19.
                ForwardingRunnable retry = new ForwardingRunnable(fragment, 0);
                ForwardingRunnable later = new ForwardingRunnable(fragment, 1);
                Resources resources = fragment.loadingView.getResources();
                ((TextView) fragment.loadingView.findViewById(R.id.customerList)).setText(displayError);
                fragment.loadingView.findViewById(R.id.backgroundOverlay).setVisibility(View.VISIBLE);
                fragment.loadingView.findViewById(R.id.mixedOverlay).setVisibility(View.GONE);
                ViewUtils.bindUpdateDialogContent(fragment.loadingView, resources.getString(R.string.update_checking_title),
                        resources.getString(R.string.update_checking_tip), true, retry,
                        resources.getString(R.string.continue_using), later);
                return;
            }
            case 21: {
                ReferenceScriptActivity activity = (ReferenceScriptActivity) target;
                int gen = generation;
                CandidateStatus status = (CandidateStatus) payload;
                // Stale or finishing screens ignore poll results.
                if (gen != activity.requestCounter.get() || activity.isFinishing()) {
                    return;
                }
                // Any fresh result resets the retry count, whatever its status.
                activity.retryCount = 0;
                String resultStatus = status.status;
                String resultId = status.id;
                // In-progress statuses poll again after 2000 ms and keep the pending script
                // marker.
                if ("generating".equals(resultStatus) || "queued".equals(resultStatus)
                        || "processing".equals(resultStatus)) {
                    activity.resetPollTimer(2000L);
                    return;
                }
                // Every other status clears the pending script for this account and slot.
                ViewUtils.clearPendingScript(activity, (String) activity.account.method, activity.liveSlotId);
                if (status.isReady()) {
                    activity.cancelPoll();
                    // An empty result id falls back to the generation id already held by the
                    // activity.
                    activity.applyCandidate(resultId.isEmpty() ? activity.generationId : resultId, status.label);
                    return;
                }
                if ("failed".equals(resultStatus) || "cancelled".equals(resultStatus)) {
                    // Failed or cancelled moves to the wait state without calling cancelPoll here.
                    activity.enterWaitState();
                    return;
                }
                // Any unrecognised status drops the current generation and fetches the script
                // again.
                activity.cancelPoll();
                activity.generationId = "";
                activity.openCandidate = false;
                activity.fetchScript();
                return;
            }
            case 22: {
                ReferenceScriptActivity activity = (ReferenceScriptActivity) target;
                int gen = generation;
                ApiMeta state = (ApiMeta) payload;
                if (gen != activity.requestCounter.get() || activity.isFinishing()) {
                    return;
                }
                // State is stored before caching; a cache write failure is ignored and the flow
                // continues.
                activity.scriptState = state;
                try {
                    activity.localStore.putCache(activity.scriptRequest, activity.buildCacheKey(), state.json);
                } catch (RuntimeException ignored) {
                }
                // A locked slot switches to mode 7 and shows the notice. Otherwise a confirmation
                // dialog asks whether to generate, or to regenerate when in mode 6.
                if (state.liveLocked) {
                    activity.liveLocked = true;
                    activity.currentMode = 7;
                    activity.refreshView();
                    ReferenceScriptLauncher.showNoticeDialog(activity);
                } else {
                    boolean regenerating = activity.currentMode == 6;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.opening_confirm_title);
                    builder.setMessage(regenerating
                            ? R.string.opening_regenerate_warning : R.string.opening_generate_warning);
                    // Listener index 0 handles cancel and 1 handles continue; both receive the
                    // regenerating flag and the state.
                    builder.setNegativeButton(R.string.action_cancel,
                            new ReferenceScriptDialogListener2(activity, regenerating, state, 0));
                    builder.setPositiveButton(regenerating ? R.string.continue_regenerate : R.string.continue_generate,
                            new ReferenceScriptDialogListener2(activity, regenerating, state, 1));
                    // Not cancelable, so the dialog only closes through one of its two buttons.
                    builder.setCancelable(false);
                    builder.create().show();
                }
                return;
            }
            case 23: {
                ReferenceScriptLauncher launcher = (ReferenceScriptLauncher) target;
                ApiException2 error = (ApiException2) payload;
                int gen = generation;
                // generating is cleared first, on every path including the early exit.
                launcher.generating = false;
                Activity activity = launcher.activity;
                // A finishing activity or gen 3 closes the dialog and stops polling without any
                // message.
                if (activity.isFinishing() || gen == 3) {
                    launcher.dismissDialog();
                    launcher.shutdownPolling();
                    return;
                }
                String code = error.code;
                if (code.equals("GENERATION_IN_PROGRESS")) {
                    String existingSlot = error.getBodyString("liveSlotId");
                    String existingGeneration = error.getBodyString("generationId");
                    // The same slot with a known generation reopens that generation. Another slot
                    // gets a toast, naming its title when one is present.
                    if (launcher.slotId.equals(existingSlot) && !existingGeneration.isEmpty()) {
                        launcher.openReferenceScript(existingGeneration, "");
                    } else {
                        launcher.dismissDialog();
                        launcher.shutdownPolling();
                        String existingTitle = error.getBodyString("liveSlotTitle");
                        Toast.makeText(activity, existingTitle.isEmpty()
                                ? activity.getString(R.string.opening_generating_other_slot)
                                : activity.getString(R.string.opening_generating_named_slot, existingTitle), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Terminal subscription states and free-generation limits open the activation
                // dialog in mode 2 with the code and message.
                if (SubscriptionStatus.isTerminalState(code) || "FREE_GENERATION_USED".equals(code)
                        || "FREE_GENERATION_DAILY_LIMIT".equals(code)) {
                    launcher.dismissDialog();
                    launcher.shutdownPolling();
                    LiveHelpers.showActivationDialog(activity, launcher.backendUrl, 2, code, error.getMessage());
                    return;
                }
                if (error.isLiveLocked()) {
                    launcher.dismissDialog();
                    launcher.shutdownPolling();
                    ReferenceScriptLauncher.showNoticeDialog(activity);
                } else if (code.equals("MATERIALS_INCOMPLETE")) {
                    launcher.dismissDialog();
                    launcher.shutdownPolling();
                    Toast.makeText(activity, R.string.opening_missing_assets, Toast.LENGTH_LONG).show();
                } else if (code.equals("LLM_NOT_CONFIGURED")) {
                    // Unavailable-service and generic errors keep the dialog and re-enable its
                    // confirm button so the user can try again.
                    if (launcher.dialogView != null) {
                        launcher.dialogView.findViewById(R.id.confirmButton).setEnabled(true);
                    }
                    Toast.makeText(activity, R.string.opening_unavailable, Toast.LENGTH_LONG).show();
                } else {
                    if (launcher.dialogView != null) {
                        launcher.dialogView.findViewById(R.id.confirmButton).setEnabled(true);
                    }
                    Toast.makeText(activity, activity.getString(R.string.opening_generation_failed,
                            LiveHelpers.liveSlotErrorText(activity, error)), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 24: {
                SlotPasteActivity activity = (SlotPasteActivity) target;
                int gen = generation;
                RequestConfig saved = (RequestConfig) payload;
                // A stale or finishing screen ignores the save.
                if (gen != activity.requestSeq || activity.isFinishing()) {
                    return;
                }
                activity.setInputsLocked(false);
                // Storage and its key are created only once, then reused on later saves.
                if (activity.storage == null) {
                    activity.storage = DraftRecoveryStore.getInstance(activity);
                    activity.authKey = new MessageText(activity.backendUrl,
                            activity.draftStore.getUsername(), (String) activity.session.url);
                }
                // Cached drafts are cleared before the saved config is persisted.
                activity.clearCachedDrafts();
                activity.persistDraft(saved);
                Toast.makeText(activity, R.string.draft_saved_for_send, Toast.LENGTH_SHORT).show();
                // RESULT_OK is set before finishing so the calling screen receives it.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
            }
            case 25:
                runIfCurrent();
                return;
            case 26:
                applyStoreResult();
                return;
            case 27:
                handleStoreError();
                return;
            case 28: {
                // Stores the slot id and uses generation as the draft revision, with no staleness
                // check.
                StoreInfoActivity activity = (StoreInfoActivity) target;
                String slotId = (String) payload;
                int gen = generation;
                activity.liveSlotId = slotId;
                activity.draftRevision = gen;
                return;
            }
            default: {
                // Any kind outside 0 to 28 lands here, so this cast applies to every unlisted
                // value.
                VoiceSlotsFragment fragment = (VoiceSlotsFragment) target;
                int gen = generation;
                byte[] audioBytes = (byte[]) payload;
                if (gen != fragment.requestId) {
                    return;
                }
                fragment.setLoading(false);
                if (fragment.syncClient == null) {
                    return;
                }
                // The playing status is set before the player is looked up. With no player, no
                // audio is played.
                fragment.setStatus(fragment.getString(R.string.voice_preview_playing), false);
                DraftRecoveryStore client = fragment.syncClient;
                PlaybackAttemptLedger callback = new PlaybackAttemptLedger(11, fragment);
                WavPlayer player = (WavPlayer) client.secondary;
                if (player != null) {
                    player.play(audioBytes, callback);
                }
                return;
            }
        }
    }

    /**
     * Runs the payload only when gen still equals the activity's requestGeneration and the
     * activity is not finishing.
     */
    private final void runIfCurrent() {
        StatsReportActivity activity = (StatsReportActivity) target;
        Runnable data = (Runnable) payload;
        int gen = generation;
        if (gen != activity.requestGeneration || activity.isFinishing()) {
            return;
        }
        data.run();
    }

    /**
     * Applies a loaded store result: records its slot id, clears the draft error and rebuilds the
     * draft repository and key, then caches and applies the snapshot.
     */
    private final void applyStoreResult() {
        StoreInfoActivity activity = (StoreInfoActivity) target;
        RequestConfig snapshotInfo = (RequestConfig) payload;
        int gen = generation;
        if (gen != activity.requestCounter || activity.isFinishing()) {
            return;
        }
        activity.liveSlotId = snapshotInfo.kind.id;
        activity.draftError = "";
        activity.draftRepository = DraftRecoveryStore.getInstance(activity);
        activity.draftKey = new MessageText(activity.backendUrl,
                activity.authManager.getUsername(), (String) activity.account.method);
        // Saving stops before caching and applying, so the UI is unlocked even if those steps
        // fail.
        activity.setSaving(false);
        activity.cacheDraft(snapshotInfo);
        activity.applyLoadResult(snapshotInfo);
    }

    /**
     * Reports a store load failure unless the result is stale. LINK_IMPORT_NOT_READY closes the
     * screen, and other codes show an error status.
     */
    private final void handleStoreError() {
        StoreInfoActivity activity = (StoreInfoActivity) target;
        ApiException2 failure = (ApiException2) payload;
        int gen = generation;
        if (gen != activity.requestCounter || activity.isFinishing()) {
            return;
        }
        activity.setSaving(false);
        String code = failure.code;
        if (code.equals("LINK_IMPORT_NOT_READY")) {
            Toast.makeText(activity, R.string.link_import_not_ready, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        // A taken slot title gets its own text; any other code uses the network-or-generic
        // message.
        String message = code.equals("LIVE_SLOT_TITLE_TAKEN")
                ? activity.getString(R.string.profile_live_slot_title_taken)
                : LiveHelpers.networkOrGenericError(activity, failure);
        activity.showStatus(activity.getString(R.string.profile_live_store_load_failed, message), true);
    }
}
