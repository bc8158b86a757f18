/*
 * A dismiss listener shared by two screens and chosen by mode. Mode 0 drops the voice clone
 * activity's confirmDialog reference. Any other mode clears the channels-connect activity's
 * progress dialog and title and cancels its pending timeout. The holder must be the activity that
 * matches the mode, or the cast throws ClassCastException.
 */
package app.live;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.obtaza.ailive.VoiceCloneActivity;
import com.obtaza.ailive.WeChatChannelsConnectActivity;

public final class ConnectDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final AppCompatActivity holder;
    public ConnectDismissListener(AppCompatActivity contextOwner, int i) {
        this.mode = i;
        this.holder = contextOwner;
    }

    @Override

    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0 -> {
                ((VoiceCloneActivity) this.holder).confirmDialog = null;
            }
            default -> {
                WeChatChannelsConnectActivity weChatChannelsConnectActivity = (WeChatChannelsConnectActivity) this.holder;
                weChatChannelsConnectActivity.progressDialog = null;
                weChatChannelsConnectActivity.dialogTitle = null;
                DelayedTask runnable = weChatChannelsConnectActivity.timeoutRunnable;
                // Removing the callback from mainHandler stops the timeout from firing after the
                // dialog is gone. The field is then nulled so no stale runnable stays referenced.
                if (runnable != null) {
                    weChatChannelsConnectActivity.mainHandler.removeCallbacks(runnable);
                    weChatChannelsConnectActivity.timeoutRunnable = null;
                    return;
                }
                return;
            }
        }
    }
}
