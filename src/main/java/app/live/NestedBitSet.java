package app.live;

import android.app.Activity;

/**
 * Result of one background update check started by UpdateGateCallbacks. Only the attempt whose
 * token is still current releases the gate; it then asks the resumed screen, on the main thread,
 * to show the mandatory update when one is pending.
 */
public final class NestedBitSet implements ResultCallback2 {
    public final UpdateGateCallbacks callbacks;
    public final long token;

    public NestedBitSet(UpdateGateCallbacks callbacks, long token) {
        this.callbacks = callbacks;
        this.token = token;
    }

    @Override
    public void onResult(ApiException5 error) {
        finish();
    }

    @Override
    public void onFailure(BroadcastResult result) {
        finish();
    }

    public final void finish() {
        if (!callbacks.gateState.consume(token)) {
            return;
        }
        Activity activity = (Activity) callbacks.resumedActivity.get();
        if (activity != null) {
            activity.runOnUiThread(new ActionRunnable4(callbacks, 5, activity));
        }
    }
}
