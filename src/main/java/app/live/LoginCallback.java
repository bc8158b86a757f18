/*
 * Login result callback that forwards events to the UI thread. onResult does nothing in mode 0; in
 * any other mode it posts a TaskRunnable with code 16 that carries this callback. onFailure posts
 * an ActionRunnable4 carrying the BroadcastResult, with code 3 in mode 0 and code 4 otherwise.
 */
package app.live;

import com.obtaza.ailive.LoginActivity;

import app.sheet.TaskRunnable;

public final class LoginCallback implements ResultCallback2 {
    public final int mode;
    public final LoginActivity activity;

    public LoginCallback(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private void handleResult(ApiException5 apiException5) {
    }

    @Override
    public void onResult(ApiException5 apiException5) {
        switch (mode) {
            case 0:
                break;
            default:
                // The TaskRunnable receives this callback, not the ApiException5, so the result
                // value is not passed on.
                activity.runOnUiThread(new TaskRunnable(16, this));
                break;
        }
    }

    @Override
    public void onFailure(BroadcastResult broadcastResult) {
        switch (mode) {
            case 0:
                activity.runOnUiThread(new ActionRunnable4(this, 3, broadcastResult));
                break;
            default:
                activity.runOnUiThread(new ActionRunnable4(this, 4, broadcastResult));
                break;
        }
    }
}
