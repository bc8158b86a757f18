/*
 * Runs the steps of a merchant-rename request for ProfileFragment, with the mode picking the step.
 * Mode 0, which mode 4 submits to the fragment's executor, calls apiClient.renameMerchant, saves
 * the returned name and posts the outcome to the UI thread. Modes 1 and 2 only hop to the UI
 * thread as modes 3 and 4. Mode 3 clears the redeem busy state and calls submitCode. Mode 4 clears
 * the submit busy state and may start a new mode 0 task. Mode 2 is the retry handed to the
 * auth-failure handler after a 401.
 */
package app.live;

import auth.ErrorCodes;

import android.content.Context;

public final class SessionTask implements Runnable {
    public final int mode;
    public final ProfileFragment owner;
    public final CancelableDialog dialog;
    public final String escapedSessionId;
    public final String id;

    public SessionTask(ProfileFragment profileFragment, CancelableDialog completionCoordinator, String str, String str2, int i) {
        this.mode = i;
        this.owner = profileFragment;
        this.dialog = completionCoordinator;
        this.escapedSessionId = str;
        this.id = str2;
    }

    // Creates the task that exchanges the code (mode 0).
    public SessionTask(ProfileFragment profileFragment, String escapedSessionId, String id, CancelableDialog dialog) {
        this.mode = 0;
        this.owner = profileFragment;
        this.escapedSessionId = escapedSessionId;
        this.id = id;
        this.dialog = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                String str = this.escapedSessionId;
                String str2 = this.id;
                CancelableDialog serverLookup = this.dialog;
                ProfileFragment profileFragment = this.owner;
                // The token is read once and passed both to the request and to handleAuthFailure,
                // so the failure handler sees the same token the failed call used.
                String userId = profileFragment.sessionStore.getToken();
                try {
                    String exchange = profileFragment.apiClient.renameMerchant(profileFragment.userId, userId, str, str2);
                    // The new name is stored for the merchant before the success step is posted to
                    // the UI.
                    profileFragment.sessionStore.updateMerchantName(str, exchange);
                    profileFragment.runOnUi(new ActionRunnable4(profileFragment, 8, serverLookup));
                    return;
                } catch (ApiException q) {
                    // Stays 4 for any error other than 401, and for a 401 that arrives while the
                    // fragment has no context or is not added.
                    int result = 4;
                    if (q.code == 401) {
                        // The retry in mode 2 posts mode 4 to the UI thread when it runs, and mode
                        // 4 then starts a fresh mode 0 task.
                        SessionTask sessionTask = new SessionTask(profileFragment, serverLookup, str, str2, 2);
                        Context context = profileFragment.getContext();
                        if (context != null && profileFragment.isAdded()) {
                            result = ErrorCodes.handleAuthFailure(context, profileFragment.sessionStore, profileFragment.userId, q, userId, sessionTask, null);
                        }
                    }
                    // Results 3 and 1 end the task without posting anything; every other result
                    // goes to TaskRunnable2 together with the exception.
                    if (result == 3 || result == 1) {
                        return;
                    }
                    profileFragment.runOnUi(new TaskRunnable2(profileFragment, serverLookup, result, q, 21));
                    return;
                }
            case 1:
                ProfileFragment profileFragment2 = this.owner;
                profileFragment2.runOnUi(new SessionTask(profileFragment2, this.dialog, this.escapedSessionId, this.id, 3));
                break;
            case 2:
                ProfileFragment profileFragment3 = this.owner;
                profileFragment3.runOnUi(new SessionTask(profileFragment3, this.dialog, this.escapedSessionId, this.id, 4));
                break;
            case 3:
                ProfileFragment profileFragment4 = this.owner;
                CancelableDialog completionCoordinator = this.dialog;
                // The busy state is cleared before submitCode runs.
                profileFragment4.setRedeemBusy(false, completionCoordinator);
                profileFragment4.submitCode(completionCoordinator, this.escapedSessionId, this.id);
                break;
            default:
                ProfileFragment profileFragment5 = this.owner;
                CancelableDialog cancelableDialog = this.dialog;
                profileFragment5.setSubmitBusy(false, cancelableDialog);
                // A new attempt starts only when an executor and an API client exist and no submit
                // is already running; otherwise the busy state stays cleared and nothing is
                // retried.
                if (profileFragment5.executor != null && !profileFragment5.isSubmitting && profileFragment5.apiClient != null) {
                    profileFragment5.setSubmitBusy(true, cancelableDialog);
                    profileFragment5.executor.execute(new SessionTask(profileFragment5, this.escapedSessionId, this.id, cancelableDialog));
                    return;
                }
                break;
        }
    }

}
