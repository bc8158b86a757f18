package app.live;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.obtaza.ailive.LoginActivity;

public final class LoginResultHandler implements ActivityResultCallback, BufferingEventListener {
    public final LoginActivity activity;

    public LoginResultHandler(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(final Object o) {
        final ActivityResult result = (ActivityResult) o;
        final int flag = LoginActivity.DEFAULT_FLAG;
        final LoginActivity activity = this.activity;
        // -1 is RESULT_OK. Sign-in runs only on OK with a non-empty stored token.
        if (result.getResultCode() == -1 && !activity.session.getToken().isEmpty()) {
            activity.showProgress();
            activity.signInWithToken(activity.session.getToken());
        }
    }

    @Override
    public void onEvent(final BufferingEvent event) {
        final int flag = LoginActivity.DEFAULT_FLAG;
        final LoginActivity activity = this.activity;
        // The UI is left alone once the activity is finishing or destroyed. A non-null event means
        // busy.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.setBusy(event != null);
        }
    }
}
