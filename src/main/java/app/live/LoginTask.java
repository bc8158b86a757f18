package app.live;

import com.obtaza.ailive.LoginActivity;

/**
 * Mode 0 validates the given credentials and opens home. Any other mode logs in and posts the
 * outcome to the UI thread.
 */
public final class LoginTask implements Runnable {
    public final int mode;
    public final LoginActivity activity;
    public final String username;
    public final String password;

    public LoginTask(LoginActivity activity, String username, String password, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String username = this.username;
                String password = this.password;
                int i = LoginActivity.DEFAULT_FLAG;
                LoginActivity loginActivity = activity;
                try {
                    loginActivity.authApi.validate(username, password);
                    loginActivity.navigator.openHome();
                    return;
                } catch (ApiException3 e) {
                    // An ApiException3 whose code counts as a success status still opens home. All
                    // other failures in mode 0 are dropped silently.
                    if (AuthFailurePolicy.isSuccessStatus(e.code)) {
                        loginActivity.navigator.openHome();
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            default:
                LoginActivity loginActivity2 = activity;
                String username2 = this.username;
                String password2 = this.password;
                int i2 = LoginActivity.DEFAULT_FLAG;
                try {
                    AccountInfo accountInfoE = loginActivity2.authApi.login(username2, password2);
                    // When a reset is pending, the active identity is cleared using the hash of
                    // the password, as written.
                    if (loginActivity2.pendingReset) {
                        AuthFailurePolicy.clearActiveIdentity(AuthFailurePolicy.hashIdentity(password2));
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
