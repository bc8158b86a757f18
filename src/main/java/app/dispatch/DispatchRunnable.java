package app.dispatch;

import app.util.EnumOrdinals;
import app.live.ActivityHelper;
import app.live.OrganizeProgress;

import app.live.FlagSet;
import app.live.NetworkConstants;
import app.live.Entitlement;
import app.live.CacheStore;
import app.live.PlayerSession;
import app.live.StateCommit;
import app.live.BroadcastCallbacks;
import app.live.DisabledInteractionTask;
import app.live.SettingsSyncRequest;
import app.live.StatusInfo;
import app.live.MessageText;
import app.live.AccountInfo;
import app.live.MatchRequest;
import app.live.InteractionSession;
import app.live.DeregisterTask;
import app.live.GaplessPlaybackEngine;
import app.live.PlaybackAttemptLedger;
import app.live.RecoveryTracker;
import app.live.OverlayController;
import app.live.ApiException;
import app.live.LegacyGaplessEngine;
import auth.ErrorCodes;
import app.live.UiUpdateTask;
import app.live.ApiException2;
import app.live.ServerAddress;
import app.live.ServiceException;
import app.live.AuthorizedRequestTask;
import app.live.FileCacheEntry;
import app.live.SyncOptions;
import app.live.RemoteSessionController;
import app.live.LiveStatusFragment;
import app.live.LinkImportConfig;
import app.live.SpanHighlighter;
import app.live.LiveSlotsFragment;
import app.live.LiveHelpers;
import app.live.SessionTask2;
import app.live.TimedEntry;
import app.live.StateSnapshot;
import app.live.UpdateInfo;
import app.live.PlaybackTask3;
import app.live.StepRunnable;
import app.live.SubscriptionStatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.DeregisterActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.LinkImportPasteActivity;
import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one of several UI or background actions, selected by opcode, on a target with a payload.
 */
public final class DispatchRunnable implements Runnable {
    public final int opcode;
    public final Object target;
    public final Object payload;

    public DispatchRunnable(Object target, int opcode, Object payload) {
        this.opcode = opcode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                ((androidx.core.content.res.ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) payload);
                return;
            case 1:
                AiScriptActivity activity = (AiScriptActivity) target;
                String authoritativeText = (String) payload;
                int classifiedReason;
                RecoveryTracker tracker = activity.state;
                FileCacheEntry accountPayload = activity.stateHolder;
                SubscriptionStatus subscription = accountPayload == null
                        ? null : (SubscriptionStatus) accountPayload.detail;
                Entitlement attempt = tracker.attempt;
                // A refused attempt for "duration_insufficient" takes precedence over the account
                // state and always maps to reason 2.
                if (attempt != null && !attempt.skipped && "duration_insufficient".equals(attempt.reason)) {
                    classifiedReason = 2;
                } else {
                    int accountReason = tracker.classifyAccount(subscription);
                    // An account reason of 0 is mapped to 5 before it is resolved, so it never
                    // reaches ActionKind as 0.
                    classifiedReason = accountReason == 0 ? 5 : accountReason;
                }
                // Only kind 1 applies the text. Kinds 2 and 3 show fixed error dialogs, and
                // anything else falls through to the subscription dialog.
                switch (EnumOrdinals.ordinal(classifiedReason)) {
                    case 1:
                        activity.setInputText(authoritativeText);
                        activity.renderState();
                        break;
                    case 2:
                        activity.showErrorDialog("ACCOUNT_EXPIRED",
                                activity.getString(R.string.error_account_expired_message));
                        break;
                    case 3:
                        activity.showErrorDialog("ACCOUNT_NOT_ACTIVATED",
                                activity.getString(R.string.error_account_not_activated_message));
                        break;
                    default:
                        activity.showSubscriptionDialog(
                                authoritativeText, tracker.hasRecoverableAttempt(), true);
                        break;
                }
                return;
            case 2:
                AssistantForegroundService service = (AssistantForegroundService) target;
                Runnable restore = (Runnable) payload;
                // Foreground state is refreshed before the restore task is queued.
                service.refreshForegroundState();
                if (restore != null) {
                    try {
                        service.executor.execute(restore);
                    } catch (RuntimeException ignored) {
                        // The executor rejected the task.
                    }
                }
                return;
            case 3:
                OverlayController overlay = ((AssistantForegroundService) target).overlay;
                if (overlay != null) {
                    overlay.showStatusMessage((String) payload);
                }
                return;
            case 4:
                SessionTask2 stop = (SessionTask2) target;
                ServerAddress sessionUrl = (ServerAddress) payload;
                // The reset runs at most once.
                if (!stop.resetDone) stop.resetSession();
                try {
                    // Remote logout is attempted only when a tertiary address is present.
                    if (!sessionUrl.tertiary.isEmpty()) {
                        ((RemoteSessionController) stop.data).logoutRemote(sessionUrl);
                    }
                } catch (Exception ignored) { } finally {
                    // The service stops even when the remote logout throws.
                    stop.stopService();
                }
                return;
            case 5:
                String session = (String) target;
                Runnable operation = (Runnable) payload;
                // The previous session is put back, or the slot removed when there was none, so
                // nested calls keep the outer value and a pooled thread keeps no stale session
                // after the operation ends or throws.
                ThreadLocal<String> scope = ErrorCodes.sessionTag;
                String previous = scope.get();
                scope.set(session);
                try {
                    operation.run();
                } finally {
                    if (previous == null) scope.remove();
                    else scope.set(previous);
                }
                return;
            case 6:
                BroadcastConfigActivity config = (BroadcastConfigActivity) target;
                TimedEntry item = (TimedEntry) payload;
                // Results that arrive after the activity is finishing are dropped, so no views of
                // a dead window are touched.
                if (config.isFinishing() || config.isDestroyed()) return;
                // The entry is stored even when the views are not bound yet. The start button is
                // always refreshed below.
                config.currentEntry = item;
                if (config.statusCard != null
                        && config.modeGroup != null
                        && config.sourceGroup != null) {
                    View root = config.getWindow().getDecorView();
                    TimedEntry ready = config.currentEntry;
                    View readyPanel = root.findViewById(R.id.bc_ready_panel);
                    View running = root.findViewById(R.id.bc_running_panel);
                    TextView runningTitle = root.findViewById(R.id.bc_running_title);
                    TextView runningText = root.findViewById(R.id.bc_running_text);
                    Context context = root.getContext();
                    // A null entry or kind 4 shows the ready panel. Kinds 2 and 3 show the running
                    // panel instead.
                    if (ready == null || ready.kind == 4) {
                        readyPanel.setVisibility(View.VISIBLE);
                        running.setVisibility(View.GONE);
                        runningTitle.setText(ready == null ? R.string.bc_choose_video : R.string.bc_preparing_video_title);
                    } else {
                        boolean narration = ready.kind == 2;
                        boolean link = ready.kind == 3;
                        readyPanel.setVisibility(narration || link ? View.GONE : View.VISIBLE);
                        running.setVisibility(narration || link ? View.VISIBLE : View.GONE);
                        runningTitle.setText(context.getString(R.string.bc_playing_now, ready.value));
                        if (link) {
                            runningText.setText(R.string.bc_link_live_text);
                        } else if (narration) {
                            // getText is used rather than getString so that styled spans in the
                            // resource survive the placeholder replacement.
                            CharSequence raw = context.getText(R.string.bc_oral_live_text);
                            SpannableStringBuilder formatted = new SpannableStringBuilder(raw);
                            int start = formatted.toString().indexOf("%1$s");
                            if (start >= 0) {
                                // The timestamp is read as a number of seconds here, and a value
                                // of zero or less defaults to one hour.
                                long seconds = ready.timestampMs <= 0
                                        ? 3_600L : ready.timestampMs;
                                // Whole hours use the hours text. Anything else is floored to
                                // minutes with a minimum of one. For example, 7200 becomes 2
                                // hours, 5400 becomes 90 minutes and 30 becomes 1 minute.
                                String duration = seconds > 0 && seconds % 3_600L == 0
                                        ? context.getString(R.string.bc_duration_hours, (int) (seconds / 3_600L))
                                        : context.getString(R.string.bc_duration_minutes,
                                        (int) Math.max(1, seconds / 60));
                                // The literal "%1$s" is 4 characters long. If the resource has no
                                // placeholder, the text stays unchanged.
                                formatted.replace(start, start + 4, duration);
                            }
                            runningText.setText(
                                    SpanHighlighter.recolorBoldSpans(formatted, context.getColor(R.color.text_primary)));
                        }
                    }
                }
                config.updateStartButton();
                return;
            case 7:
                BroadcastConfigActivity failedConfig = (BroadcastConfigActivity) target;
                ServiceException error = (ServiceException) payload;
                if (failedConfig.isFinishing() || failedConfig.isDestroyed()) return;
                failedConfig.finishLoading();
                failedConfig.statusText.setTextColor(failedConfig.getColor(R.color.status_error_text));
                // A null or empty detail falls back to the generic service error text.
                failedConfig.statusText.setText(error.detail == null || error.detail.isEmpty() ? failedConfig.getString(R.string.bc_service_error) : error.detail);
                return;
            case 8:
                BroadcastCallbacks callbacks = (BroadcastCallbacks) target;
                String startMessage = (String) payload;
                Context host = callbacks.activity;
                Toast.makeText(host, host.getString(
                        R.string.crawler_live_started, startMessage), Toast.LENGTH_SHORT).show();
                return;
            case 9:
                AccountInfo sync = (AccountInfo) target;
                SyncOptions options = (SyncOptions) payload;
                ((BroadcastConfigActivity) sync.activity).syncOptions = options;
                ((BroadcastConfigActivity) sync.activity).applySyncOptions();
                return;
            case 10:
                View avatarDouyinHost = (View) target;
                View avatarDouyinTouchTarget = (View) payload;
                Rect hit = new Rect();
                avatarDouyinHost.getHitRect(hit);
                int minimumTouchHeight = avatarDouyinHost.getResources()
                        .getDimensionPixelSize(R.dimen.avatar_xhs_nickname_min_touch_height);
                // The rectangle grows equally above and below until it reaches the minimum height,
                // and it never shrinks. For example, a height of 20 with a minimum of 48 gives 14
                // per side. An odd gap is floored, so a height of 21 ends at 47.
                int verticalGrowth = Math.max(0, (minimumTouchHeight - hit.height()) / 2);
                hit.top -= verticalGrowth;
                hit.bottom += verticalGrowth;
                avatarDouyinTouchTarget.setTouchDelegate(
                        new TouchDelegate(hit, avatarDouyinHost));
                return;
            case 11:
                TextView douyinCollapsedTitle = (TextView) target;
                View douyinCollapsedExpand = (View) payload;
                if (Boolean.TRUE.equals(douyinCollapsedTitle.getTag(R.id.avatar_tag_xhs_layout_job))) break;
                int douyinCollapsedWidth = douyinCollapsedTitle.getWidth()
                        - douyinCollapsedTitle.getPaddingLeft() - douyinCollapsedTitle.getPaddingRight();
                // The width is zero or less before the first layout pass, so measuring is skipped
                // until it is known.
                if (douyinCollapsedWidth <= 0) break;
                CharSequence douyinCollapsedText = douyinCollapsedTitle.getText();
                // The text is measured with the view's own paint, spacing, padding and break
                // settings, so the line count matches what the TextView renders.
                StaticLayout douyinMeasuredLayout = StaticLayout.Builder
                        .obtain(douyinCollapsedText, 0, douyinCollapsedText.length(),
                                douyinCollapsedTitle.getPaint(), douyinCollapsedWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(douyinCollapsedTitle.getLineSpacingExtra(),
                                douyinCollapsedTitle.getLineSpacingMultiplier())
                        .setIncludePad(douyinCollapsedTitle.getIncludeFontPadding())
                        .setBreakStrategy(douyinCollapsedTitle.getBreakStrategy())
                        .setHyphenationFrequency(douyinCollapsedTitle.getHyphenationFrequency())
                        .build();
                // Text over six lines is clamped to six with an end ellipsis and the expand
                // control is shown. Shorter text is unlimited.
                boolean douyinCanExpand = douyinMeasuredLayout.getLineCount() > 6;
                int douyinTargetMaxLines = douyinCanExpand ? 6 : Integer.MAX_VALUE;
                // Setters are called only on change, to avoid needless relayouts.
                if (douyinCollapsedTitle.getMaxLines() != douyinTargetMaxLines) {
                    douyinCollapsedTitle.setMaxLines(douyinTargetMaxLines);
                    douyinCollapsedTitle.setEllipsize(douyinCanExpand ? TextUtils.TruncateAt.END : null);
                }
                int douyinExpandVisibility = douyinCanExpand ? View.VISIBLE : View.GONE;
                if (douyinCollapsedExpand.getVisibility() != douyinExpandVisibility) {
                    douyinCollapsedExpand.setVisibility(douyinExpandVisibility);
                }
                return;
            case 12:
                DeregisterActivity sanitized = (DeregisterActivity) target;
                ApiException deregisterFailure = (ApiException) payload;
                if (sanitized.isFinishing() || sanitized.isDestroyed()) return;
                sanitized.submitting = false;
                sanitized.updateSubmitButton();
                String trimmedMessage = deregisterFailure.getMessage() == null ? "" : deregisterFailure.getMessage().trim();
                // A password error with a message is shown inline. Other failures open the
                // activation dialog.
                if ("INVALID_PASSWORD".equals(deregisterFailure.detail) && !trimmedMessage.isEmpty()) {
                    sanitized.showStatusBanner(trimmedMessage);
                } else {
                    // Network errors and non-positive codes use the generic failure text instead
                    // of the server message.
                    boolean generic = "NETWORK_ERROR".equals(deregisterFailure.detail)
                            || deregisterFailure.code <= 0;
                    LiveHelpers.showActivationDialog(sanitized, sanitized.backendUrl,
                            5, deregisterFailure.detail,
                            generic || trimmedMessage.isEmpty() ? sanitized.getString(R.string.deregister_failed) : trimmedMessage);
                }
                return;
            case 13:
                DeregisterActivity visible = (DeregisterActivity) target;
                FileCacheEntry access = (FileCacheEntry) payload;
                if (visible.isFinishing() || visible.isDestroyed()) return;
                CacheStore quota = (CacheStore) access.target;
                SubscriptionStatus status = (SubscriptionStatus) access.detail;
                // -1 marks an unknown quota when none was returned.
                long remainingQuota = quota == null ? -1 : quota.availableSeconds;
                DeregisterActivity.bindQuotaCard(
                        visible.findViewById(R.id.deregister_quota_card),
                        remainingQuota, status);
                // The quota is cached only when both the store and the owner are present.
                if (visible.storage != null && visible.profileKey != null) {
                    visible.storage.putCache(visible.profileKey, "profile.quota.v1",
                            LiveHelpers.buildAccessJson(access));
                }
                return;
            case 14:
                DeregisterActivity loaded = (DeregisterActivity) target;
                String password = (String) payload;
                // The token is read once, so the auth-failure handler receives the same token that
                // the request used.
                String authorizingToken = loaded.accountStore.getToken();
                try {
                    MessageText completion = loaded.apiClient.deregister(
                            loaded.backendUrl, authorizingToken, password);
                    loaded.runOnUiThread(
                            new DispatchRunnable(loaded, 15, completion));
                } catch (ApiException deregisterError) {
                    // Because && binds tighter than ||, a 403 counts as an auth failure only with
                    // detail MERCHANT_SUSPENDED. Every 401 counts.
                    if (deregisterError.code == 401
                            || deregisterError.code == 403 && "MERCHANT_SUSPENDED".equals(deregisterError.detail)) {
                        int failure = ErrorCodes.handleAuthFailure(
                                loaded, loaded.accountStore, loaded.backendUrl, deregisterError,
                                authorizingToken,
                                new DeregisterTask(loaded, 1),
                                null);
                        // Results 3 and 1 mean the auth policy has taken over, so no failure UI is
                        // posted. Other results fall through to the error shown by opcode 12.
                        if (failure == 3 || failure == 1) {
                            return;
                        }
                    }
                    loaded.runOnUiThread(new DispatchRunnable(loaded, 12, deregisterError));
                }
                return;
            case 15:
                DeregisterActivity completed = (DeregisterActivity) target;
                MessageText len = (MessageText) payload;
                String message = len.text;
                completed.deregistered = true;
                completed.accountStore.clearSession();
                SharedPreferences visiblePreferences = completed.getApplicationContext()
                        .getSharedPreferences("reference_script_recovery_store", Context.MODE_PRIVATE);
                new PlaybackAttemptLedger(9);
                if (visiblePreferences == null) {
                    throw new IllegalArgumentException("Recovery persistence is required.");
                }
                // commit() writes synchronously, so the recovery store is empty before the login
                // screen starts.
                visiblePreferences.edit().clear().commit();
                try {
                    String backendUrl = completed.backendUrl;
                    completed.startService(new Intent(completed, AssistantForegroundService.class)
                            .setAction("com.obtaza.ailive.action.LOGOUT")
                            .putExtra("backend_url", backendUrl)
                            .putExtra("login_already_launched", true));
                } catch (RuntimeException ignored) {
                }
                String returnMessage = message == null || message.trim().isEmpty()
                        ? completed.getString(R.string.deregister_success) : message.trim();
                completed.startActivity(new Intent(completed, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("com.obtaza.ailive.extra.FORCE_LOGIN_FORM", true)
                        .putExtra("com.obtaza.ailive.extra.BACKEND_URL", completed.backendUrl)
                        .putExtra("com.obtaza.ailive.extra.FLASH_OK_TEXT", returnMessage));
                completed.finish();
                return;
            case 16:
                GaplessPlaybackEngine linked = (GaplessPlaybackEngine) target;
                PlayerSession playerSession = (PlayerSession) payload;
                linked.lateChainLinkedId((MatchRequest) playerSession.owner,
                        playerSession.player, playerSession.index,
                        playerSession.startedAt, playerSession.duration);
                return;
            case 17:
                Fragment statusFragment = (LiveStatusFragment) target;
                Runnable pending = (Runnable) payload;
                // The action runs only while getView() is set. Otherwise it is dropped.
                if (statusFragment.getView() != null) {
                    pending.run();
                }
                return;
            case 18:
                TextView eraserPreview = (TextView) target;
                EditText eraserText = (EditText) payload;
                // The preview is enabled only when the text has at least one unique line.
                eraserPreview.setEnabled(!LiveHelpers.parseUniqueLines(eraserText.getText()).isEmpty());
                return;
            case 19:
                IgnoreListActivity createdActivity = (IgnoreListActivity) target;
                Runnable continuation = (Runnable) payload;
                if (createdActivity.isDestroyed() || createdActivity.isFinishing()) return;
                if (!createdActivity.fetcher.isStillValid()) {
                    // When access is denied, the pending edit is dropped and open dialogs are
                    // dismissed before finishing. The continuation never runs.
                    createdActivity.selection = null;
                    if (createdActivity.addDialog != null && createdActivity.addDialog.isShowing()) {
                        createdActivity.addDialog.dismiss();
                    }
                    if (createdActivity.pickDialog != null && createdActivity.pickDialog.isShowing()) {
                        createdActivity.pickDialog.dismiss();
                    }
                    createdActivity.finish();
                    return;
                }
                continuation.run();
                return;
            case 20:
                IgnoreListActivity ignoreList = (IgnoreListActivity) target;
                UpdateInfo marketStat = (UpdateInfo) payload;
                // Without a snapshot, the update is ignored.
                if (ignoreList.pickState == null) return;
                String targetKey = LiveHelpers.normalizeKey(marketStat.kind);
                List<UpdateInfo> next = new ArrayList<>();
                // Items are matched by normalized kind. Matches are replaced by a copy with the
                // sixth field set to true, and a new list and snapshot are built instead of
                // editing the old one.
                for (UpdateInfo value : ignoreList.pickState.items) {
                    value = LiveHelpers.normalizeKey(value.kind).equals(targetKey)
                            ? new UpdateInfo(value.kind, value.releaseNotes, value.downloadUrl, value.sha256,
                            value.label, true, value.enabled) : value;
                    next.add(value);
                }
                StateSnapshot source = ignoreList.pickState;
                ignoreList.pickState =
                        new StateSnapshot(source.enabled, source.active, next);
                ignoreList.refreshPickList();
                return;
            case 21:
                InteractionSession interaction = (InteractionSession) target;
                Boolean enabled = (Boolean) payload;
                // A null flag is ignored and leaves the stored state untouched.
                if (enabled == null) return;
                InteractionSession.enabledCache.put(interaction.accountId, enabled);
                // This is measured before the update, so the host refreshes only when "enabled
                // and not yet notified" actually flips.
                boolean usable = interaction.enabled && !interaction.disabledNotified;
                interaction.enabled = enabled;
                // Enabling resets the notified flag so a later disabled notice is shown again.
                // Disabling leaves the flag as it is.
                if (enabled) interaction.disabledNotified = false;
                if (usable != (interaction.enabled && !interaction.disabledNotified)) {
                    interaction.refreshHost();
                }
                return;
            case 22:
                InteractionSession syncSession = (InteractionSession) target;
                StatusInfo update = (StatusInfo) payload;
                AccountInfo apply = syncSession.listener;
                int synced = update.count;
                // Updates whose count is not above the last handled request are stale and only
                // trigger the follow-up step.
                if (synced <= syncSession.lastRequestId) {
                    syncSession.post(new StepRunnable(syncSession, 3));
                    return;
                }
                try {
                    // The server state is fetched once and cached. Later updates build on the
                    // cached snapshot instead of fetching again.
                    if (syncSession.stateSnapshot == null) {
                        FlagSet sourceState = (FlagSet) BroadcastConfigActivity.execute(
                                ((BroadcastConfigActivity) apply.activity),
                                new AuthorizedRequestTask(
                                        apply,
                                        ((NetworkConstants) apply.network),
                                        ((String) apply.account)));
                        syncSession.stateSnapshot = sourceState;
                        syncSession.post(new StateCommit(syncSession, sourceState, 1));
                    }
                    FlagSet desired = syncSession.stateSnapshot.with(
                            update.code, update.retryable);
                    FlagSet saved = (FlagSet) BroadcastConfigActivity.execute(
                            ((BroadcastConfigActivity) apply.activity),
                            new SettingsSyncRequest(
                                    apply,
                                    ((NetworkConstants) apply.network),
                                    ((String) apply.account),
                                    desired));
                    syncSession.stateSnapshot = saved;
                    syncSession.post(new PlaybackTask3(
                            syncSession, update, saved, 25));
                } catch (ApiException2 apiError) {
                    // A failed request still counts as handled, so a retry with the same count is
                    // dropped as stale.
                    syncSession.lastRequestId = synced;
                    // The cached snapshot is kept only for a 409 LIVE_LOCKED refusal. Any other
                    // API error forces a fresh fetch next time.
                    if (apiError.status != 409
                            || !apiError.code.equals("LIVE_LOCKED")) {
                        syncSession.stateSnapshot = null;
                    }
                    syncSession.post(new DisabledInteractionTask(
                            syncSession, update, apiError));
                } catch (RuntimeException ignored) {
                    syncSession.lastRequestId = synced;
                    syncSession.stateSnapshot = null;
                    syncSession.post(new StepRunnable(syncSession, update));
                }
                return;
            case 23:
                LegacyGaplessEngine reserve = (LegacyGaplessEngine) target;
                PlayerSession reservedSession = (PlayerSession) payload;
                reserve.onCompletionCallback((MatchRequest) reservedSession.owner,
                        reservedSession.player, reservedSession.index,
                        reservedSession.startedAt, reservedSession.duration);
                return;
            case 24:
                LinkImportPasteActivity invalid = (LinkImportPasteActivity) target;
                LinkImportConfig empty = (LinkImportConfig) payload;
                // Lifecycle guard. A config equal to the current one causes no refresh.
                if (invalid.isFinishing() || invalid.isDestroyed()
                        || empty.equals(invalid.importState)) {
                    break;
                }
                invalid.importState = empty;
                // Capacity is at least 1, even when maxLinks is zero or negative.
                invalid.linkList.capacity = Math.max(1, empty.maxLinks);
                if (!empty.enabled) {
                    invalid.message = invalid.getString(R.string.link_import_portal_disabled);
                    invalid.messageVisible = true;
                }
                invalid.refreshViews();
                break;
            case 25:
                LinkImportPasteActivity pasteActivity = (LinkImportPasteActivity) target;
                LinkImportConfig fetched = LinkImportConfig.fetch(
                        (Context) payload, pasteActivity.taskHandle, pasteActivity.backendUrl);
                // A null fetch result leaves the current state in place.
                if (fetched != null) {
                    pasteActivity.runOnUiThread(new DispatchRunnable(
                            pasteActivity, 24, fetched));
                }
                break;
            case 26:
                LinkImportProgressActivity progressActivity = (LinkImportProgressActivity) target;
                LinkImportConfig any = (LinkImportConfig) payload;
                progressActivity.useReady = any.useReady;
                break;
            case 27:
                LiveSlotsFragment slots = (LiveSlotsFragment) target;
                Context slotsContext = (Context) payload;
                // All three values are read here and then applied in a single posted UI update.
                LinkImportConfig truthComparedSource = LinkImportConfig.fetch(slotsContext, slots.storage, slots.liveId);
                boolean aiScriptEnabled = ActivityHelper.isScriptEnabled(slotsContext, slots.liveId);
                boolean freeEnabled = ActivityHelper.isScriptFree(slotsContext, slots.liveId);
                slots.runOnMain(new UiUpdateTask(slots, truthComparedSource, aiScriptEnabled, freeEnabled, 1));
                break;
            case 28:
                LiveSlotsFragment volatileState = (LiveSlotsFragment) target;
                OrganizeProgress bindable = (OrganizeProgress) payload;
                // The selected slot is synced with false as the second argument.
                volatileState.requestSync(bindable.id, false);
                break;
            default:
                Fragment volatileState1 = (LiveSlotsFragment) target;
                Runnable synchronizedSection = (Runnable) payload;
                // Every opcode not listed above lands here. The action runs only while getView() is set.
                if (volatileState1.getView() != null) {
                    synchronizedSection.run();
                }

        }
    }
}
