/*
 * Dispatches on taskType to one of seven jobs. Each job casts target and the three loosely typed
 * arg slots to the types that case expects, so a mismatched taskType and argument set throws
 * ClassCastException. Most cases read a session token, call a repository directly on the current
 * thread, and post a result runnable to the owner's UI thread. Most failures pass through
 * ErrorCodes.handleAuthFailure, and its return code decides whether anything is posted. Case 2
 * classifies its errors with the fragment's startSlotAction instead, and case 5 makes no request
 * and only updates views.
 */
package app.live;

import auth.ErrorCodes;

import android.content.Context;
import android.view.View;

import app.dispatch.ImportResultTask;
import app.livecollector.CollectorHandler;

import com.obtaza.ailive.LinkImportPasteActivity;
import com.obtaza.ailive.LinkImportPickActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.StatsReportActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

import java.util.ArrayList;

// Background work for several screens. The task type selects the request and
// the result that is posted back.
public final class BackgroundTask2 implements Runnable {
    /**
     * Selects the case in run(). Every value other than 0 to 6 falls through to the voice
     * selection job.
     */
    public final int taskType;
    /**
     * target and arg1 to arg3 hold case-specific objects. Each case casts them, so callers must
     * fill each slot with the exact type that case reads.
     */
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final int requestCode;
    public final Object arg3;

    /**
     * Takes requestCode before a3. The other constructor takes a3 first and types arg1 and arg2 as
     * strings; both fill the same fields.
     */
    public BackgroundTask2(Object target, Object a1, Object a2, int requestCode, Object a3, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.arg1 = a1;
        this.arg2 = a2;
        this.requestCode = requestCode;
        this.arg3 = a3;
    }

    public BackgroundTask2(Object target, String a1, String a2, Object a3, int requestCode, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.arg1 = a1;
        this.arg2 = a2;
        this.arg3 = a3;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        switch (taskType) {
            // Paste import. On success it posts the snapshot through DispatchTask type 11.
            case 0:
                LinkImportPasteActivity linkImportPasteActivity = (LinkImportPasteActivity) target;
                String str = (String) this.arg1;
                String str2 = (String) this.arg2;
                String str3 = (String) this.arg3;
                int i = this.requestCode;
                String token = linkImportPasteActivity.sessionManager.getToken();
                try {
                    SyncSnapshot snapshot = linkImportPasteActivity.importRepository.pasteImport(linkImportPasteActivity.backendUrl, str, token, str2, str3);
                    linkImportPasteActivity.runOnUiThread(new DispatchTask(linkImportPasteActivity, i, snapshot, 11));
                    return;
                } catch (ApiException2 e) {
                    // On failure, the auth handler's return value and the exception are both
                    // passed to the result task, which is always posted here.
                    linkImportPasteActivity.runOnUiThread(new LinkImportResultTask(linkImportPasteActivity, i, ErrorCodes.handleAuthFailure(linkImportPasteActivity, linkImportPasteActivity.sessionManager, linkImportPasteActivity.backendUrl, e, token, null, new app.sheet.TaskRunnable(14, linkImportPasteActivity)), e, 1));
                    return;
                }
            // Pick import sends the selected list together with the activity's importId. arg3 is
            // used only on failure, where it is handed to ActionResultTask.
            case 1:
                LinkImportPickActivity linkImportPickActivity = (LinkImportPickActivity) target;
                String str4 = (String) this.arg1;
                ArrayList arrayList = (ArrayList) this.arg2;
                int i2 = this.requestCode;
                DraftRecoveryStore draftRecoveryStore = (DraftRecoveryStore) this.arg3;
                String token2 = linkImportPickActivity.sessionManager.getToken();
                try {
                    linkImportPickActivity.importRepository.pickImport(linkImportPickActivity.backendUrl, str4, token2, linkImportPickActivity.importId, arrayList);
                    linkImportPickActivity.runOnUiThread(new LinkImportPickTask(linkImportPickActivity, i2, 0));
                    return;
                } catch (ApiException2 e2) {
                    linkImportPickActivity.runOnUiThread(new ActionResultTask(linkImportPickActivity, i2, ErrorCodes.handleAuthFailure(linkImportPickActivity, linkImportPickActivity.sessionManager, linkImportPickActivity.backendUrl, e2, token2, null, new LinkImportTask2(linkImportPickActivity, 2)), e2, draftRecoveryStore));
                    return;
                }
            case 2:
                LiveSlotsFragment liveSlotsFragment = (LiveSlotsFragment) target;
                String str5 = (String) this.arg1;
                String str6 = (String) this.arg2;
                int i3 = this.requestCode;
                MessageText messageText = (MessageText) this.arg3;
                // No token is read here. arg1 and arg2 go straight to fetchSlots with the
                // fragment's liveId, and arg3 is passed through unchanged to the success task.
                try {
                    liveSlotsFragment.runOnMain(new TaskRunnable2(liveSlotsFragment, i3, messageText, liveSlotsFragment.slotRepository.fetchSlots(liveSlotsFragment.liveId, str5, str6), 19));
                    return;
                } catch (ApiException2 e3) {
                    // startSlotAction classifies the error using arg2. Results 1 and 3 end the job
                    // without posting an error runnable.
                    int startSlotAction = liveSlotsFragment.startSlotAction(e3, str6);
                    if (startSlotAction == 1 || startSlotAction == 3) {
                        return;
                    }
                    liveSlotsFragment.runOnMain(new DispatchRunnable3(liveSlotsFragment, i3, e3, 0));
                    return;
                }
            case 3:
                ProfileFragment profileFragment = (ProfileFragment) target;
                String str7 = (String) this.arg1;
                String str8 = (String) this.arg2;
                Context context = (Context) this.arg3;
                int i4 = this.requestCode;
                try {
                    // The account's username and distributor admin flag are saved before
                    // ImportResultTask is posted. Any ApiException3 ends the job with nothing
                    // posted.
                    AccountInfo account = profileFragment.repository.fetchAccount(str7, str8);
                    LiveHelpers.saveChannelAdminSession(context, account.username, account.distributorAdmin);
                    profileFragment.runOnUi(new ImportResultTask(profileFragment, i4, 5));
                    return;
                } catch (ApiException3 ignored) {
                    return;
                }
            case 4:
                ProfileFragment profileFragment2 = (ProfileFragment) target;
                String str9 = (String) this.arg1;
                String str10 = (String) this.arg2;
                int i5 = this.requestCode;
                CancelableDialog cancelableDialog = (CancelableDialog) this.arg3;
                // Captured before the call so the same token reaches the auth handler on failure.
                String token3 = profileFragment2.sessionStore.getToken();
                try {
                    profileFragment2.repository.changePassword(profileFragment2.userId, token3, str9, str10);
                    profileFragment2.runOnUi(new DispatchTask(profileFragment2, i5, cancelableDialog, 18));
                    return;
                } catch (ApiException3 e5) {
                    // Built with the same dialog and both password values, and handed to the auth
                    // handler as its first action.
                    SessionTask sessionTask = new SessionTask(profileFragment2, cancelableDialog, str9, str10, 1);
                    // Stays 4 when the error domain is CURRENT_PASSWORD_INVALID, or when the
                    // fragment has no context or is not added. The handler is then skipped and the
                    // error goes straight to the dialog.
                    int i6 = 4;
                    if (!"CURRENT_PASSWORD_INVALID".equals(e5.domain)) {
                        Context hostContext = profileFragment2.getContext();
                        if (hostContext != null && profileFragment2.isAdded()) {
                            i6 = ErrorCodes.handleAuthFailure(hostContext, profileFragment2.sessionStore, profileFragment2.userId, e5, token3, sessionTask, null);
                        } else {
                            i6 = 4;
                        }
                    }
                    // Handler results 3 and 1 post nothing. Any other code, including the default
                    // 4, is passed to ActionResultTask with the exception.
                    if (i6 == 3 || i6 == 1) {
                        return;
                    }
                    profileFragment2.runOnUi(new ActionResultTask(profileFragment2, i5, cancelableDialog, i6, e5));
                    return;
                }
            case 5:
                ProfileFragment profileFragment3 = (ProfileFragment) target;
                CancelableDialog cancelableDialog2 = (CancelableDialog) this.arg1;
                View view = (View) this.arg2;
                ApiException apiException = (ApiException) this.arg3;
                // This case only touches views, so it must run on the UI thread. Unlike the other
                // cases, it makes no request.
                profileFragment3.setDialogBusy(false, cancelableDialog2, view);
                // requestCode 2 selects the fixed view-failed notice. Every other code builds a
                // message from the exception.
                if (this.requestCode == 2) {
                    ViewUtils.showMessage(view, profileFragment3.getString(R.string.profile_notice_view_failed));
                    return;
                }
                // Message priority: the network text when detail is NETWORK_ERROR, else the
                // trimmed exception message, else the generic action-failed text. A null message
                // or one of only spaces falls to the generic text.
                if ("NETWORK_ERROR".equals(apiException.detail)) {
                    str = profileFragment3.getString(R.string.network_error);
                } else {
                    String trim = apiException.getMessage() == null ? "" : apiException.getMessage().trim();
                    str = trim.isEmpty() ? profileFragment3.getString(R.string.profile_notice_action_failed) : trim;
                }
                ViewUtils.showMessage(view, str);
                return;
            case 6:
                StatsReportActivity statsReportActivity = (StatsReportActivity) target;
                String str11 = (String) this.arg1;
                String str12 = (String) this.arg2;
                app.sheet.TaskRunnable channelAction = (app.sheet.TaskRunnable) this.arg3;
                int i7 = this.requestCode;
                String token4 = statsReportActivity.accountManager.getToken();
                try {
                    // Fetches at most 100 live sessions for the account and range key.
                    // channelAction runs on this thread only after a successful fetch and before
                    // the result is posted.
                    DraftRecoveryStore report = statsReportActivity.statsParser.fetchLiveSessions(100, statsReportActivity.accountId, str11, token4, statsReportActivity.rangeKey, str12);
                    channelAction.run();
                    statsReportActivity.runOnUiThread(new DispatchTask(statsReportActivity, i7, new ActionRunnable4(statsReportActivity, 11, report), 25));
                    return;
                } catch (ApiErrorException e6) {
                    // StatsReportTask types 0 and 2 are the handler's two actions. Results 1 and 3
                    // stop here; any other result posts StatsReportTask type 1 through
                    // DispatchTask type 25.
                    int handleAuthFailure = ErrorCodes.handleAuthFailure(statsReportActivity, statsReportActivity.accountManager, statsReportActivity.accountId, e6, token4, new StatsReportTask(statsReportActivity, 0), new StatsReportTask(statsReportActivity, 2));
                    if (handleAuthFailure == 1 || handleAuthFailure == 3) {
                        return;
                    }
                    statsReportActivity.runOnUiThread(new DispatchTask(statsReportActivity, i7, new StatsReportTask(statsReportActivity, 1), 25));
                    return;
                }
            default:
                VoiceSelectionActivity voiceSelectionActivity = (VoiceSelectionActivity) target;
                String str13 = (String) this.arg1;
                String str14 = (String) this.arg2;
                String str15 = (String) this.arg3;
                String token5 = voiceSelectionActivity.session.getToken();
                // There is no try block here. The outcome comes back in a CollectorHandler, and a
                // non-null target is cast to Exception and treated as the failure.
                CollectorHandler result = InsetsUtils.invokeAndClassify(voiceSelectionActivity.voiceRepository, voiceSelectionActivity.backendUrl, str13, str14, token5);
                // Only handler result 3 stops the job. On any other result, and on success, the
                // whole CollectorHandler is posted with arg3, so the UI task sees either outcome.
                if (result.target != null && ErrorCodes.handleAuthFailure(voiceSelectionActivity, voiceSelectionActivity.session, voiceSelectionActivity.backendUrl, (Exception) result.target, token5, null, new VoiceSelectionTask(voiceSelectionActivity, 1)) == 3) {
                    return;
                }
                voiceSelectionActivity.runOnUiThread(new TaskRunnable2(voiceSelectionActivity, this.requestCode, result, str15, 27));
                return;
        }
    }
}
