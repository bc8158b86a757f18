/*
 * Runs one of four background jobs chosen by kind, and each job hands its outcome back to the
 * screen that created it. Kind 0 runs an assistant API request and sorts failures into
 * admin-required, authentication, network and other errors. Kind 1 writes an ignore list, and kind
 * 2 sends a retry or cancel for an import. Any other kind builds, caches and shows a stats report.
 * The four generic fields hold different objects per kind and run casts them back, so the argument
 * types must match the kind set.
 */
package app.live;

import auth.ErrorCodes;

import app.sheet.TaskRunnable;
import androidx.appcompat.app.AppCompatActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.StatsReportActivity;

import java.util.ArrayList;
import java.util.List;

public final class ActionRunnable2 implements Runnable {
    /**
     * Screen the job reports back to: a BaseAssistantActivity for kind 0, an IgnoreListActivity
     * for kind 1, a LiveSlotsFragment for kind 2 and a StatsReportActivity for any other kind.
     */
    public final Object target;

    public final Object first;

    public final Object second;

    public final Object extra;

    /**
     * For kind 0, whether a retry action is offered after an auth failure. For kind 2 it picks
     * retry over cancel. For the report kind, it decides whether a failed cache write suppresses
     * the report. Kind 1 passes it on to IgnoreListUpdater.
     */
    public final boolean flag;

    public final int kind;

    /**
     * Takes the kind explicitly, so the caller must pass objects of exactly the types run casts
     * them to for that kind, or run throws ClassCastException.
     */
    public ActionRunnable2(AppCompatActivity activity, Object first, Object second, Object extra, boolean flag, int kind) {

        this.kind = kind;
        this.target = activity;
        this.first = first;
        this.second = second;
        this.extra = extra;
        this.flag = flag;
    }

    /**
     * Kind 0 setup: the executor performs the request, the result callback gets its result on the
     * UI thread, and the error callback gets failures.
     */
    public ActionRunnable2(BaseAssistantActivity activity, RequestExecutor executor, ResultCallback callback, boolean allowRetry, ErrorCallback errorCallback) {
        kind = 0;
        this.target = activity;
        this.first = executor;
        this.second = callback;
        this.flag = allowRetry;
        this.extra = errorCallback;
    }

    /**
     * Kind 2 setup: the three strings become the second to fourth arguments of updateImport, and
     * retry picks the action string sent.
     */
    public ActionRunnable2(LiveSlotsFragment fragment, boolean retry, String firstValue, String secondValue, String extraValue) {
        kind = 2;
        this.target = fragment;
        flag = retry;
        first = firstValue;
        second = secondValue;
        extra = extraValue;
    }

    public final void run() {
        int kind = this.kind;
        boolean flag = this.flag;
        Object extra = this.extra;
        Object second = this.second;
        Object first = this.first;
        Object target = this.target;
        switch (kind) {
            case 0: {
                final BaseAssistantActivity assistantActivity = (BaseAssistantActivity) target;
                RequestExecutor requestExecutor = (RequestExecutor) first;
                ResultCallback resultCallback = (ResultCallback) second;
                ErrorCallback error = (ErrorCallback) extra;
                int errType;
                // The token is read once and reused for the auth-failure handler, so the request
                // and the handler see the same credential.
                String token = assistantActivity.store.getToken();
                ApiException4 exception4;
                try {
                    // Runs on the calling thread; only the delivery of the result is moved to the
                    // UI thread.
                    Object result = requestExecutor.execute(assistantActivity.repository, assistantActivity.backendUrl, token);
                    assistantActivity.runOnUiThread(new PlaybackTask3(assistantActivity, resultCallback, result, 15));
                    return;
                } catch (ApiException4 apiException4) {
                    exception4 = apiException4;
                } catch (RuntimeException ignored) {
                    // Any other runtime failure becomes a status-0 INVALID_REQUEST error with the
                    // localized invalid-request text, so the classification below always has an
                    // ApiException4 to inspect.
                    exception4 = new ApiException4(0, "INVALID_REQUEST", "", assistantActivity.getString(R.string.error_invalid_request), null);
                }
                int status = exception4.status;
                String code = exception4.code;
                // Order matters: the admin-required 403 is tested before the other 403 rules, and
                // the network check only sees what no status rule caught. Example: a 403 with
                // reason "Tenant_Suspended" matches case-insensitively and becomes type 2, while a
                // 500 that is not a network error becomes type 4.
                if (status == 403 && "DISTRIBUTOR_ADMIN_REQUIRED".equals(code)) {
                    errType = 1;
                } else if (status == 401) {
                    errType = 2;
                } else if (status == 403 && "MERCHANT_SUSPENDED".equals(code)) {
                    errType = 2;
                } else if (status == 403 && ("user_disabled".equalsIgnoreCase(exception4.reason)
                        || "merchant_suspended".equalsIgnoreCase(exception4.reason)
                        || "tenant_suspended".equalsIgnoreCase(exception4.reason))) {
                    errType = 2;
                } else if (exception4.isNetworkError()) {
                    errType = 3;
                } else {
                    errType = 4;
                }
                if (errType == 1) {
                    // Admin-required failures only post TaskRunnable kind 7 and never reach the
                    // error callback.
                    assistantActivity.runOnUiThread(new TaskRunnable(7, assistantActivity));
                    return;
                }
                if (errType == 2) {
                    DispatchTask2 retryAction = null;
                    // The retry action resubmits the same executor, result callback and error
                    // callback as DispatchTask2 kind 6. With flag false the handler gets null and
                    // no retry is offered.
                    if (flag) {
                        retryAction = new DispatchTask2(assistantActivity, requestExecutor, resultCallback, error, 6);
                    }
                    // The handler's return value replaces errType; a result of 3 or 1 means no
                    // error is reported below.
                    errType = ErrorCodes.handleAuthFailure(assistantActivity, assistantActivity.store, assistantActivity.backendUrl, exception4, token, retryAction, null);
                } else {
                    // Network and other failures both become 4 here; isNetworkError tells them
                    // apart again when the message is chosen.
                    errType = 4;
                }
                // Example: a 401 for which handleAuthFailure returns 2 posts the auth-required
                // text, while a failure that isNetworkError reports error_network.
                if (errType != 3 && errType != 1) {
                    String string;
                    if (errType == 2 || errType == 1) {
                        string = assistantActivity.getString(R.string.merchant_status_auth_required);
                    } else if (exception4.isNetworkError()) {
                        string = assistantActivity.getString(R.string.error_network);
                    } else {
                        // A missing or blank exception message falls back to the invalid-request
                        // text, so the error callback is never handed an empty string.
                        string = exception4.getMessage() == null ? "" : exception4.getMessage().trim();
                        if (string.isEmpty()) {
                            string = assistantActivity.getString(R.string.error_invalid_request);
                        }
                    }
                    assistantActivity.runOnUiThread(new DispatchTask2(assistantActivity, error, exception4, string, 7));
                }
                return;
            }
            case 1: {
                IgnoreListActivity ignoreListActivity = (IgnoreListActivity) target;
                Platform platform = (Platform) first;
                ArrayList accounts = (ArrayList) second;
                Runnable runnable = (Runnable) extra;

                int IGNORE_WRITE_SILENT_MAX = IgnoreListActivity.DEFAULT_FILTER;
                // Default toast text; only the ignored-accounts limit error replaces it.
                String toastMsg = ignoreListActivity.getString(R.string.ignore_write_failed);
                ApplyRepliesResult applyRepliesResult = null;
                try {
                    // fetchWithRetry runs the write as AuthorizedRequestTask kind 4. On any caught
                    // failure applyRepliesResult stays null and is still posted below.
                    applyRepliesResult = (ApplyRepliesResult) ignoreListActivity.fetcher.fetchWithRetry(new AuthorizedRequestTask(ignoreListActivity, platform, accounts, 4));
                } catch (ServiceException serviceException) {
                    if ("IGNORED_ACCOUNTS_LIMIT_EXCEEDED".equals(serviceException.action)) {
                        // The limit shown is the selection's maxCount, or 100 when no selection is
                        // loaded.
                        int n2 = ignoreListActivity.selection == null ? 100 : ignoreListActivity.selection.maxCount;
                        toastMsg = ignoreListActivity.getString(R.string.ignore_list_limit_exceeded, n2);
                    }
                } catch (RuntimeException ignored) {
                }
                // Posted on success and on every caught failure, so the screen is updated in each
                // case.
                ignoreListActivity.runOnMainThread(new IgnoreListUpdater(ignoreListActivity, applyRepliesResult, toastMsg, platform, runnable, flag));
                return;
            }
            case 2: {
                final LiveSlotsFragment liveSlotsFragment = (LiveSlotsFragment) target;
                String liveIdentifierWrap2 = (String) first;
                String tableLax = (String) second;
                String semiStringNoSymb = (String) extra;
                try {
                    // A new repository is built on each call over the fragment's storage.
                    ImportRepository dao = new ImportRepository(liveSlotsFragment.storage);
                    if (flag) {
                        // flag picks the action string: "retry" when true, "cancel" when false.
                        // Both send an empty JSON object as payload.
                        dao.updateImport(liveSlotsFragment.liveId, liveIdentifierWrap2, tableLax, semiStringNoSymb, "retry", "{}");
                    } else {
                        dao.updateImport(liveSlotsFragment.liveId, liveIdentifierWrap2, tableLax, semiStringNoSymb, "cancel", "{}");
                    }
                    liveSlotsFragment.runOnMain(new ActionRunnable3(liveSlotsFragment, flag, semiStringNoSymb, 2));
                } catch (ApiException2 reportError) {
                    // startSlotAction turns the error and the second string into an int, which is
                    // passed to DispatchRunnable3 kind 1 on the main thread. Exceptions other than
                    // ApiException2 are not caught here.
                    int msg = liveSlotsFragment.startSlotAction(reportError, tableLax);
                    liveSlotsFragment.runOnMain(new DispatchRunnable3(liveSlotsFragment, msg, reportError, 1));
                }
                return;
            }
            default: {
                StatsReportActivity statsReportActivity = (StatsReportActivity) target;
                AccessRecord accessRecord = (AccessRecord) first;
                DraftRecoveryStore aggregate = (DraftRecoveryStore) second;
                String coverLive = (String) extra;
                int noFlags = StatsReportActivity.NO_FLAGS;

                // The JSON is built from the access record and the aggregate's primary list and
                // secondary string, the same inputs later passed to showStats.
                String stats = LiveHelpers.buildReportJson(
                        accessRecord,
                        (List) aggregate.primary,
                        (String) aggregate.secondary
                );
                // Stays true when caching is skipped because the database or query is missing, so
                // the report is still shown.
                boolean success = true;
                if (statsReportActivity.statsDatabase != null && statsReportActivity.statsQuery != null) {
                    success = statsReportActivity.statsDatabase.putCache(statsReportActivity.statsQuery, DraftRecoveryStore.statsReportKey(coverLive), stats);
                }
                // Hidden before the early return, so the indicator is cleared even when the report
                // is not shown.
                if (statsReportActivity.loadingIndicator != null) {
                    statsReportActivity.loadingIndicator.hide();
                }
                // Only a failed cache write together with flag set hides the report; with flag
                // false a failed write still shows it.
                if (!success && flag) {
                    return;
                }
                statsReportActivity.showStats(accessRecord, (List) aggregate.primary, (String) aggregate.secondary);
                return;
            }
        }
    }
}
