/*
 * Runs one deferred action chosen by the action number, casting target and payload to the types
 * that case expects. The cases cover login completion and merchant choice, update-check results,
 * profile and settings callbacks, registration errors, stats paging, voice screens and QR status
 * text. The constructor only stores the three values, and run() does all the work. Many cases
 * first check that the activity is neither finishing nor destroyed, so a result that arrives after
 * its screen closed is dropped. Case 10 fetches config and hands the result to an ActionTask on
 * the UI thread, and case 13 reports through a ResultCallback2.
 */
package app.live;

import app.util.EnumOrdinals;
import androidx.appcompat.app.AppCompatActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.MandatoryUpdateActivity;
import com.obtaza.ailive.RegisterActivity;
import com.obtaza.ailive.StatsReportActivity;
import com.obtaza.ailive.VoiceCloneActivity;
import com.obtaza.ailive.VoiceSelectionActivity;
import com.obtaza.ailive.WeChatChannelsConnectActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 投递执行的无参动作任务，按 action 分派到各页面（登录、注册、设置、统计、音色等）的回调处理。
 */
public final class ActionRunnable4 implements Runnable {

    /**
     * Selects the case in run(). Values outside 0 to 19 match no case, so run() does nothing.
     */
    public final int action;
    /**
     * The object the case acts on: an activity, fragment, callback, listener list or request. Its
     * runtime type must match the cast in that case, or run() throws ClassCastException.
     */
    public final Object target;
    /**
     * Case-specific argument, cast the same way as target.
     */
    public final Object payload;

    public ActionRunnable4(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Starts empty so case 9 still has a non-null text to show when the exception message is
        // null.
        String message = "";
        // Stays null when the config fetch in case 10 throws, and ActionTask then receives null.
        PendingCredentials registerConfig = null;
        // Loop counter for case 15.
        int index = 0;
        switch (action) {
            case 0: {
                LoginActivity activity = (LoginActivity) target;
                DistributorInfo distributor = (DistributorInfo) payload;
                // Clears any shown message before the token login starts with the distributor's
                // key.
                activity.showMessage("");
                activity.loginWithToken(distributor.key);
                return;
            }
            case 1: {
                LoginActivity activity = (LoginActivity) target;
                String events = (String) payload;
                int flag = LoginActivity.FLAG_NONE;
                // Clears the busy state, then shows the banner text from buildDeactivatedMessage
                // on the content root.
                activity.setBusy("", false);
                View root = activity.findViewById(android.R.id.content);
                LoginActivity.showBanner(root, false, LoginActivity.buildDeactivatedMessage(root.getContext()));
                // This view must exist in the layout under the content root, because its
                // visibility is set on the next line without a null check.
                View registerAgain = root.findViewById(2131363243);
                registerAgain.setVisibility(View.VISIBLE);
                // Taps on the banner action go to ActionClickListener4 kind 23 with the phone.
                registerAgain.setOnClickListener(new ActionClickListener4(
                        activity, 23, events));
                return;
            }
            case 2: {
                LoginActivity activity = (LoginActivity) target;
                AccountInfo response = (AccountInfo) payload;
                String accountId = response.username;
                int flag = LoginActivity.FLAG_NONE;
                // Result of a successful login. It is ignored once the activity is finishing or
                // destroyed, so nothing is saved for a closed screen.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.credentialStore.updateUser(accountId,
                        response.tenantRole);
                LiveHelpers.saveChannelAdminSession(
                        activity, accountId, response.distributorAdmin);
                activity.merchantItems = new ArrayList<>(
                        (List) response.merchants);
                // With no merchants the stored merchant is cleared and an error is shown, so no
                // stale merchant survives for this user.
                if (activity.merchantItems.isEmpty()) {
                    activity.credentialStore.clearMerchant();
                    activity.showLoginError(activity.getString(2131886777));
                    return;
                }
                // The stored merchant's method value is matched against the new list, giving
                // current, or null when nothing matches.
                RequestBuilder profile = activity.credentialStore.getMerchant();
                ArrayList list = activity.merchantItems;
                MerchantInfo current = ViewUtils.findMatchingItem(
                        (String) profile.method, list);
                // Without agreedFlag, a matching stored merchant is reused directly. For example,
                // stored "m2" with list [m1, m2] selects m2 and bootstraps.
                boolean reselecting = activity.agreedFlag;
                if (!reselecting && current != null) {
                    activity.credentialStore.updateMerchant(current);
                    activity.requestBootstrap();
                    return;
                }
                if (reselecting) {
                    MerchantInfo only = ViewUtils.singleItemOrNull(activity.merchantItems);
                    // With agreedFlag set and singleItemOrNull returning a merchant, the picker
                    // opens preselected on it when it is the matched merchant or when nothing
                    // matched, and the busy text is set without the busy state.
                    if (only != null && current != null && only.id.equals(current.id)) {
                        activity.showMerchantPicker(accountId, current);
                        activity.setBusy(
                                activity.getString(2131886748),
                                false);
                        return;
                    }
                    if (only != null && current == null) {
                        activity.showMerchantPicker(accountId, only);
                        activity.setBusy(
                                activity.getString(2131886748),
                                false);
                        return;
                    }
                }
                // Any other agreedFlag case, or a null result from singleItemOrNull, opens the
                // picker with current, which may be null. For example, agreedFlag false, list [m1,
                // m2] and stored "m3" opens the picker with null.
                MerchantInfo auto = ViewUtils.singleItemOrNull(activity.merchantItems);
                if (activity.agreedFlag || auto == null) {
                    activity.showMerchantPicker(accountId, current);
                    return;
                }
                // Only reached with agreedFlag false, no stored match and a non-null single item,
                // which is then saved and bootstrapped.
                activity.credentialStore.updateMerchant(auto);
                activity.requestBootstrap();
                return;
            }
            case 3: {
                LoginCallback callback = (LoginCallback) target;
                BroadcastResult result = (BroadcastResult) payload;
                LoginActivity activity = callback.activity;
                // Opens the mandatory update only when the activity is alive and success, valid
                // and mandatory are all true; otherwise nothing happens.
                if (!activity.isFinishing()
                        && !activity.isDestroyed()
                        && result.success && result.valid && result.mandatory) {
                    LoginActivity.openMandatoryUpdate(activity, result);
                }
                return;
            }
            case 4: {
                LoginCallback callback = (LoginCallback) target;
                BroadcastResult result = (BroadcastResult) payload;
                LoginActivity activity = callback.activity;
                // Short-circuiting means openMandatoryUpdate runs only when success, valid and
                // mandatory are all true, and the main screen opens when any of those is false or
                // that call returns false. For example, success and valid with mandatory false
                // goes to main.
                if (!activity.isFinishing()
                        && !activity.isDestroyed()
                        && (!result.success
                                || !result.valid
                                || !(result.mandatory && LoginActivity.openMandatoryUpdate(activity, result)))) {
                    LoginActivity.openMainAndFinish(activity);
                }
                return;
            }
            case 5: {
                UpdateGateCallbacks callbacks = (UpdateGateCallbacks) target;
                Activity source = (Activity) payload;
                // Redirects only the activity that callbacks records as resumed, while it is
                // alive, is not already the update or login screen, and the mandatory_pending
                // preference is true.
                if (callbacks.resumedActivity.get() == source
                        && !source.isFinishing()
                        && !source.isDestroyed()
                        && !(source instanceof MandatoryUpdateActivity)
                        && !(source instanceof LoginActivity)
                        && new PreferenceStore(source).prefs.getBoolean("mandatory_pending", false)) {
                    UpdateGateCallbacks.redirectToMandatoryUpdate(source);
                }
                return;
            }
            case 6: {
                ProfileFragment fragment = (ProfileFragment) target;
                Runnable task = (Runnable) payload;
                // The task is dropped, not deferred, when isAdded() is false.
                if (fragment.isAdded()) {
                    task.run();
                }
                return;
            }
            case 7: {
                ProfileFragment fragment = (ProfileFragment) target;
                BroadcastResult broadcastResult = (BroadcastResult) payload;
                // The progress dialog is dismissed first, so it closes on each path below.
                fragment.dismissProgressDialog();
                String releaseUrl = broadcastResult.downloadUrl;
                // Only HTTPS release URLs are opened in a viewer; any other URL shows a toast
                // instead.
                if (!UpdateChecker.isHttpsUrl(releaseUrl)) {
                    fragment.showToast(fragment.getString(2131887751));
                } else {
                    try {
                        fragment.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse(releaseUrl)));
                    } catch (ActivityNotFoundException notFound) {
                        fragment.showToast(fragment.getString(
                                2131887756));
                    }
                }
                return;
            }
            case 8: {
                ProfileFragment fragment = (ProfileFragment) target;
                CancelableDialog progress = (CancelableDialog) payload;
                // Clears the submit busy state and closes the progress dialog before the header
                // refresh below.
                fragment.setSubmitBusy(false, progress);
                progress.dismiss();
                AppCompatActivity settingsHost = (AppCompatActivity) fragment.getActivity();
                if (settingsHost instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) settingsHost;
                    if (mainActivity.sessionManager != null
                            && !mainActivity.isFinishing()
                            && !mainActivity.isDestroyed()) {
                        RequestBuilder fresh =
                                mainActivity.sessionManager.getMerchant();
                        // The header title changes only for a ready fresh merchant and an existing
                        // title view.
                        if (fresh.isReady()) {
                            mainActivity.currentProfile = fresh;
                            TextView titleView = mainActivity.headerTitleView;
                            if (titleView != null) {
                                titleView.setText((String) fresh.url);
                            }
                        }
                    }
                }
                // This toast is shown whether or not the header was updated.
                fragment.showToast(
                        fragment.getString(2131886126));
                return;
            }
            case 9: {
                RegisterActivity activity = (RegisterActivity) target;
                ApiException3 apiException =
                        (ApiException3) payload;
                Pattern pattern = RegisterActivity.PHONE_PATTERN;
                // Registration failure. It is ignored after the screen closes; otherwise the
                // submit state is re-enabled before the error is shown.
                if (activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                activity.submitting = false;
                activity.refreshSubmitButton();
                String code = apiException.domain;
                String message2 = apiException.getMessage();
                if (message2 != null) {
                    message = message2.trim();
                }
                // Server codes are mapped only when the exception code is positive and the trimmed
                // message is non-blank; otherwise kind stays 6 and the generic text is shown.
                // Invalid phone and taken username share kind 1.
                boolean paramError = apiException.code > 0
                        && !message.trim().isEmpty();
                int kind = 6;
                if (paramError) {
                    if ("INVALID_PHONE".equals(code)
                            || "USERNAME_ALREADY_EXISTS".equals(code)) {
                        kind = 1;
                    } else if ("INVALID_PASSWORD".equals(code)) {
                        kind = 2;
                    } else if ("REGISTRATION_RATE_LIMITED".equals(code)) {
                        kind = 3;
                    } else if ("AGREEMENT_OUTDATED".equals(code)) {
                        kind = 4;
                    } else if ("AGREEMENT_REQUIRED".equals(code)) {
                        kind = 5;
                    }
                }
                switch (EnumOrdinals.ordinal(kind)) {
                    case 0:
                        // Field errors show the server message under the phone or password input.
                        RegisterActivity.showFieldError(activity.phoneInput, activity.phoneError, message);
                        break;
                    case 1:
                        RegisterActivity.showFieldError(activity.passwordInput, activity.passwordError, message);
                        break;
                    case 2:
                        activity.showError(message,
                                activity.getString(2131886230));
                        break;
                    case 3:
                        // Drops the pending credentials and resets agreement, so the user must
                        // agree and submit again.
                        activity.pendingCredentials = null;
                        activity.setCredentials(null);
                        activity.agreed = false;
                        activity.updateAgreementState();
                        activity.refreshSubmitButton();
                        activity.showError(message, null);
                        break;
                    case 4:
                        // Resets only the agreement; the pending credentials are kept.
                        activity.agreed = false;
                        activity.updateAgreementState();
                        activity.refreshSubmitButton();
                        activity.showError(message, null);
                        break;
                    default:
                        // The server message is not used here; a fixed resource text is shown
                        // instead.
                        activity.showError(activity.getString(
                                2131886224), null);
                        break;
                }
                return;
            }
            case 10: {
                RegisterActivity activity = (RegisterActivity) target;
                Runnable events = (Runnable) payload;
                Pattern pattern = RegisterActivity.PHONE_PATTERN;
                // Any exception from the config fetch is swallowed, so ActionTask always runs with
                // either the config or null, and with events.
                try {
                    registerConfig =
                            new ApiClient(activity.requestClient).fetchAppConfig(activity.backendUrl);
                } catch (Exception ignored) {
                }
                activity.runOnUiThread(
                        new ActionTask(activity, registerConfig, events, 2));
                return;
            }
            case 11: {
                StatsReportActivity activity = (StatsReportActivity) target;
                DraftRecoveryStore page = (DraftRecoveryStore) payload;
                ArrayList list = activity.sessions;
                // Pages are appended, while pendingPageToken is replaced by the cursor of the
                // latest page.
                list.addAll((List) page.primary);
                // The whole accumulated list is rendered, not only the new page.
                activity.renderSessionList(list);
                activity.pendingPageToken = (String) page.secondary;
                // fullHistoryLoading is cleared before caching, so a failure in the cache write
                // does not leave loading stuck.
                activity.fullHistoryLoading = false;
                // With no stats database, caching is skipped but the footer is still updated.
                DraftRecoveryStore binder = activity.statsDatabase;
                if (binder != null) {
                    MessageText reportTarget = activity.statsQuery;
                    // The report is cached only when store, key and summary are all present.
                    if (reportTarget != null && activity.currentStats != null) {
                        binder.putCache(reportTarget, DraftRecoveryStore.statsReportKey(activity.rangeKey),
                                LiveHelpers.buildReportJson(activity.currentStats, list, activity.pendingPageToken));
                    }
                }
                // The footer is refreshed last, after the loading flag and page token have
                // changed.
                activity.updateFooter();
                return;
            }
            case 12: {
                // The retry that the auth-failure handler runs once the session is renewed: the
                // payload is the range to load again.
                StatsReportActivity activity = (StatsReportActivity) target;
                String range = (String) payload;
                int flag = StatsReportActivity.NO_FLAGS;
                activity.loadStats(range);
                return;
            }
            case 13: {
                // The request object carries the inputs: body holds the checker, buffer the
                // preferences, url the context, entries the credential store, and method the key.
                RequestBuilder request = (RequestBuilder) target;
                UpdateChecker checker = (UpdateChecker) request.body;
                ResultCallback2 callback = (ResultCallback2) payload;
                PreferenceStore updatePrefs = (PreferenceStore) request.buffer;
                Context context = (Context) request.url;
                CommercialCredentialStore store = (CommercialCredentialStore) request.entries;
                String key = (String) request.method;
                // Finished checks, including no update, are passed to onFailure as a
                // BroadcastResult; errors are passed to onResult as an ApiException5.
                try {
                    // An empty key reports no update without any network call.
                    if (key.isEmpty()) {
                        callback.onFailure(BroadcastResult.noUpdate());
                    } else {
                        String token = store.getToken();
                        String merchantId = (String) store.getMerchant().method;
                        BroadcastResult result;
                        // The merchant check is used only when both token and merchant id are
                        // non-empty; otherwise the anonymous check runs.
                        if (!token.isEmpty() && !merchantId.isEmpty()) {
                            result = checker.checkMerchantUpdate(key, merchantId, token, LiveHelpers.getInstallationId(context));
                        } else {
                            try {
                                result = checker.checkUpdate(key, LiveHelpers.getInstallationId(context));
                            } catch (ApiException notFound) {
                                // 匿名检查返回 404 时按无更新处理
                                if (notFound.code != 404) {
                                    // A non-404 error is rethrown to the outer ApiException
                                    // handler and reported through onResult.
                                    throw notFound;
                                }
                                callback.onFailure(BroadcastResult.noUpdate());
                                // This return skips saveUpdateInfo and the result call below, so
                                // the callback is invoked once.
                                return;
                            }
                        }
                        // Valid results are saved. Otherwise the preferences are cleared when a
                        // mandatory update is pending with a stored version_code of at most 111,
                        // or 0 when unset. For example, 105 clears them and 120 keeps them.
                        if (result.success && result.valid) {
                            updatePrefs.saveUpdateInfo(result);
                        } else {
                            SharedPreferences stored = updatePrefs.prefs;
                            if (stored.getBoolean("mandatory_pending", false) && stored.getInt("version_code", 0) <= 111) {
                                // clear() removes every key in this preferences file, not only the
                                // two that were read.
                                stored.edit().clear().apply();
                            }
                        }
                        callback.onFailure(result);
                    }
                } catch (ApiException failure) {
                    // The API code, detail and message are carried over unchanged.
                    callback.onResult(new ApiException5(failure.code, failure.detail, failure.getMessage()));
                } catch (RuntimeException failure) {
                    // Any other runtime failure becomes code 0 with the UPDATE_CHECK_FAILED detail
                    // and a fixed message.
                    callback.onResult(new ApiException5(0, "UPDATE_CHECK_FAILED",
                            "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"));
                }
                return;
            }
            case 14: {
                VoiceCloneActivity activity = (VoiceCloneActivity) target;
                Dialog dialog = (CancelableDialog) payload;
                int flag = VoiceCloneActivity.DEFAULT_FLAG;
                // On success the recording is released, the dialog closed, and RESULT_OK (-1) set
                // before the screen finishes.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.setSubmitting(false);
                    activity.audioFile = null;
                    activity.deleteRecording();
                    dialog.dismiss();
                    activity.showMessage(activity.getString(2131888220), false);
                    activity.setResult(-1);
                    activity.finish();
                }
                return;
            }
            case 15: {
                ArrayList listeners = (ArrayList) target;
                TaskSnapshot snapshot = (TaskSnapshot) payload;
                // The size is read once, so listeners are called in list order and any added
                // during the loop are not called.
                int size = listeners.size();
                while (index < size) {
                    Object listener = listeners.get(index);
                    index++;
                    ((SnapshotListener) listener).onSnapshot(snapshot);
                }
                return;
            }
            case 16: {
                VoiceSlotsFragment fragment = (VoiceSlotsFragment) target;
                Runnable task = (Runnable) payload;
                // The task is dropped, not deferred, when getView() is null.
                if (fragment.getView() != null) {
                    task.run();
                }
                return;
            }
            case 17: {
                PlaybackAttemptLedger callback = (PlaybackAttemptLedger) target;
                Object[] args = {(String) payload};
                VoiceSlotsFragment fragment = (VoiceSlotsFragment) callback.period;
                // The status text is formatted from the resource with the payload string as its
                // only argument.
                fragment.setStatus(fragment.getString(2131888246, args), true);
                return;
            }
            case 18: {
                PlaybackAttemptLedger callback = (PlaybackAttemptLedger) target;
                String error = (String) payload;
                VoiceSelectionActivity activity = (VoiceSelectionActivity) callback.period;
                // The trimmed error is used unless empty, in which case the fixed fallback
                // text is shown.
                activity.showStatus(activity.getString(2131888246,
                        VoiceSelectionActivity.trimToEmpty(error).isEmpty() ? "\u672a\u77e5\u9519\u8bef"
                        : VoiceSelectionActivity.trimToEmpty(error)), true);
                return;
            }
            case 19: {
                WeChatChannelsConnectActivity activity = (WeChatChannelsConnectActivity) target;
                byte[] bytes = (byte[]) payload;
                // Bytes are compared by content, so a callback for an older QR image changes
                // nothing. The text is set only when not connected, the status view exists and no
                // status message is shown.
                if (!activity.connected && Arrays.equals(bytes, activity.qrCodeBytes)
                        && activity.statusView != null && activity.statusMessage.isEmpty()) {
                    activity.statusView.setText(2131888432);
                }
                return;
            }
        }
    }
}
