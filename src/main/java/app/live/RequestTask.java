/*
 * Redeems an activation code for a ProfileFragment and retries it after an authorization failure,
 * with kind choosing the step. Kind 0 calls the API synchronously, then posts the result or the
 * error to the UI. Kind 1 is handed to the auth handler as the retry and only posts a kind 2 task
 * to the UI. Kind 2 marks the dialog busy again and submits a new kind 0 task to the fragment's
 * executor.
 */
package app.live;

import auth.ErrorCodes;

import android.content.Context;
import android.view.View;

public final class RequestTask implements Runnable {
    public final int kind;
    public final ProfileFragment owner;
    public final CancelableDialog holder;
    public final View view;
    public final String firstArg;
    public final String secondArg;

    public RequestTask(ProfileFragment owner, CancelableDialog holder, View view, String firstArg, String secondArg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.holder = holder;
        this.view = view;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * Shortcut for a kind 0 task, which is the form the kind 2 step submits to the executor.
     */
    public RequestTask(ProfileFragment owner, String firstArg, String secondArg, CancelableDialog holder, View view) {
        this.kind = 0;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.holder = holder;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String code = firstArg;
                String codeType = secondArg;
                CancelableDialog cancelableDialog = holder;
                View view = this.view;
                ProfileFragment fragment = owner;
                String token = fragment.sessionStore.getToken();
                try {
                    LabeledValue response = fragment.apiClient.redeemActivationCode(fragment.userId, token, code, codeType);
                    fragment.runOnUi(new DispatchTask2(fragment, cancelableDialog, view, response, 17));
                } catch (ApiException error) {
                    int action = 4;
                    // Only a 401, or a 403 whose detail is MERCHANT_SUSPENDED, goes to the auth
                    // handler, and only while the fragment is attached and has a context. Other
                    // errors keep action 4 and are reported directly.
                    if (error.code == 401 || (error.code == 403 && "MERCHANT_SUSPENDED".equals(error.detail))) {
                        RequestTask retryRunnable = new RequestTask(fragment, cancelableDialog, view, code, codeType, 1);
                        Context authContext = fragment.getContext();
                        if (authContext != null && fragment.isAdded()) {
                            action = ErrorCodes.handleAuthFailure(
                                    authContext, fragment.sessionStore, fragment.userId, error, token, retryRunnable, null);
                        }
                    }
                    // A result of 1 or 3 from the auth handler suppresses the error task posted
                    // here.
                    if (action != 3 && action != 1) {
                        fragment.runOnUi(new BackgroundTask2(fragment, cancelableDialog, view, action, error, 5));
                    }
                }
                return;
            case 1:
                ProfileFragment uiOwner = owner;
                uiOwner.runOnUi(new RequestTask(uiOwner, holder, this.view, firstArg, secondArg, 2));
                return;
            default:
                ProfileFragment host = owner;
                CancelableDialog busyDialog = holder;
                View busyView = this.view;
                host.setDialogBusy(false, busyDialog, busyView);
                // Busy is cleared first, so the dialog is left idle whenever the resubmit is
                // skipped.
                if (host.executor != null && !host.cancelInProgress && host.apiClient != null) {
                    host.setDialogBusy(true, busyDialog, busyView);
                    host.executor.execute(new RequestTask(host, firstArg, secondArg, busyDialog, busyView));
                }
                return;
        }
    }
}
