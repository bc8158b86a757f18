/*
 * Fetches connection info for the config activity on the thread running this task, then posts a UI
 * task carrying that info along with the index and the three timing values.
 */
package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

public final class BroadcastConfigTask implements Runnable {
    public final BroadcastConfigActivity activity;
    public final int index;
    public final long startMillis;
    public final long endMillis;
    public final long elapsedMillis;

    public BroadcastConfigTask(final BroadcastConfigActivity activity, final int index, final long startMillis, final long endMillis, final long elapsedMillis) {
        this.activity = activity;
        this.index = index;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.elapsedMillis = elapsedMillis;
    }

    @Override
    public final void run() {
        final int mode = BroadcastConfigActivity.DEFAULT_MODE;
        final BroadcastConfigActivity activity = this.activity;
        final ConnectionInfo info = activity.getConnectionInfo();
        // The lookup happens before the switch to the UI thread; only its result is handed over.
        activity.runOnUiThread(new BroadcastConfigTask3(activity, index, startMillis, endMillis, elapsedMillis, info));
    }
}
