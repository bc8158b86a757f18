package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.LoginActivity;

/**
 * Mode 0 sends a leftover pending logout and clears it. Any other mode signs in with the stored
 * token (GET api/me) and posts the outcome to the UI thread.
 */
public final class LoginTask implements Runnable {
    public final int mode;
    public final LoginActivity activity;
    public final String backendUrl;
    public final String token;

    public LoginTask(LoginActivity activity, String backendUrl, String token, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.backendUrl = backendUrl;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String backend = this.backendUrl;
                String pendingToken = this.token;
                int i = LoginActivity.FLAG_NONE;
                LoginActivity loginActivity = activity;
                try {
                    loginActivity.authApi.logout(backend, pendingToken);
                    loginActivity.credentialStore.clearPendingLogout();
                    return;
                } catch (ApiException3 e) {
                    // An ApiException3 whose code counts as a success status (the token is
                    // already gone) still clears it. All other failures in mode 0 are dropped
                    // silently.
                    if (ErrorCodes.isSuccessStatus(e.code)) {
                        loginActivity.credentialStore.clearPendingLogout();
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            default:
                LoginActivity loginActivity2 = activity;
                String username2 = this.backendUrl;
                String password2 = this.token;
                int i2 = LoginActivity.FLAG_NONE;
                try {
                    AccountInfo accountInfoE = loginActivity2.authApi.fetchAccount(username2, password2);
                    // When the login form was forced, the active identity of this token is
                    // cleared.
                    if (loginActivity2.forceLoginFlag) {
                        ErrorCodes.clearActiveIdentity(ErrorCodes.hashIdentity(password2));
                    }
                    // Only ApiException3 is caught here; other exceptions propagate out of run.
                    loginActivity2.runOnUiThread(new ActionRunnable4(loginActivity2, 2, accountInfoE));
                    return;
                } catch (ApiException3 e2) {
                    loginActivity2.runOnUiThread(new DispatchTask2(loginActivity2, e2, password2, username2, 14));
                    return;
                }
        }
    }
}
