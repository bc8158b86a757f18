/*
 * Runs one of two steps for a BroadcastConfigActivity, chosen by mode. Mode 0 shows the
 * assistant's loading status, but only while the live session is running and version still equals
 * the activity's loadGeneration. Any other mode fetches a ChannelSelection through
 * requestRunner.fetchWithRetry, using a BroadcastConfigResultHandler with code 2, and posts it to
 * the UI thread in a DispatchTask tagged with version.
 */
package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.R;

public final class BroadcastConfigRunnable implements Runnable {
    public final int mode;
    public final BroadcastConfigActivity activity;
    public final int version;

    public BroadcastConfigRunnable(BroadcastConfigActivity activity, int version, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.version = version;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BroadcastConfigActivity this$0 = activity;
                int i = version;
                // A stopped session or a stale generation makes the task do nothing.
                if (!this$0.liveRunning || i != this$0.loadGeneration) {
                    break;
                } else {
                    if (RuntimeStore.current != null) {
                        this$0.renderAssistantStatus(this$0.configStore.readRuntimeState(), this$0.lastStatus);
                    }
                    // The check is repeated after the runtime state is rendered, and the loading
                    // text then replaces what was rendered.
                    if (this$0.liveRunning && i == this$0.loadGeneration) {
                        this$0.assistantStatusText.setTextColor(this$0.getColor(R.color.text_muted));
                        this$0.assistantStatusText.setText(R.string.assistant_loading);
                        break;
                    }
                }
                break;
            default:
                BroadcastConfigActivity this$02 = activity;
                int i2 = version;
                int i3 = BroadcastConfigActivity.DEFAULT_MODE;
                ChannelSelection channelSelectionO = null;
                try {
                    // A ServiceException or RuntimeException leaves the selection null, and the
                    // null is still posted, so the UI side gets a result either way.
                    channelSelectionO = (ChannelSelection) this$02.requestRunner.fetchWithRetry(new BroadcastConfigResultHandler(this$02, 2));
                } catch (ServiceException | RuntimeException unused) {
                }
                this$02.runOnUiThread(new DispatchTask(this$02, i2, channelSelectionO, 5));
                break;
        }
    }
}
