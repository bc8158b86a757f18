/*
 * Serves both as the activity-result callback and as an event listener for the login screen.
 */
package app.live;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.obtaza.ailive.LoginActivity;

public final class LoginResultHandler implements ActivityResultCallback, EventListener {
    public final LoginActivity activity;

    public LoginResultHandler(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(final Object o) {
        final ActivityResult result = (ActivityResult) o;
        final int flag = LoginActivity.FLAG_NONE;
        final LoginActivity activity = this.activity;
        // Token login runs only for result code -1 with a stored token that is not empty; the
        // token is read a second time for the call.
        if (result.getResultCode() == -1 && !activity.credentialStore.getToken().isEmpty()) {
            activity.loginWithToken(activity.credentialStore.getToken());
        }
    }

    @Override
    public void onEvent(final DistributorInfo event) {
        final int flag = LoginActivity.FLAG_NONE;
        final LoginActivity activity = this.activity;
        // The UI is left alone once the activity is finishing or destroyed. A non-null contact
        // entry shows the contact actions.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.setActionsVisible(event != null);
        }
    }
}
