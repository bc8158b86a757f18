package app.live;

import app.dispatch.DispatchRunnable;

import com.obtaza.ailive.BroadcastConfigActivity;

/**
 * Every callback except onSuccess hands off to the UI thread. onResult and the BroadcastResult
 * failure post StartupCheckTask with kinds 1 and 0.
 */
public final class BroadcastCallbacks implements StatusListener, ResultCallback2 {
    public final BroadcastConfigActivity activity;
    public BroadcastCallbacks(BroadcastConfigActivity activity) { this.activity = activity; }
    @Override
    public void onResult(ApiException5 payload) { activity.runOnUiThread(new StartupCheckTask(this, 1)); }
    @Override
    public void onFailure(BroadcastResult details) { activity.runOnUiThread(new StartupCheckTask(this, 0)); }
    @Override
    public void onSuccess() { }
    @Override
    public void onFailure(String message) {
        activity.runOnUiThread(new DispatchRunnable(this, 8, message));
    }
}
