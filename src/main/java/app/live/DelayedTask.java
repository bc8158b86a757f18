package app.live;

import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.WeChatChannelsConnectActivity;

/**
 * A task posted with a delay. Kind 1 refreshes a customer detail screen and comes back every 20 s;
 * kind 3 ends the wait for a QR share link, which then counts as failed.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                ChannelCustomerDetailActivity activity = (ChannelCustomerDetailActivity) target;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.refresh();
                activity.handler.postDelayed(this, 20000L);
                return;
            }
            case 3: {
                WeChatChannelsConnectActivity activity = (WeChatChannelsConnectActivity) target;
                activity.timeoutRunnable = null;
                if (activity.placeholderText.isEmpty() && activity.dialogTitle != null) {
                    activity.dialogTitle.setText(2131888432);
                }
                return;
            }
            default:
        }
    }
}
