/*
 * Dialog button handler for BroadcastConfigActivity whose mode picks the action. Mode 0 commits
 * the config and proceeds to the broadcast. Mode 1 asks for confirmation first. Any other mode
 * overrides the keep-alive gate, logs a warning, then commits and proceeds.
 */
package app.live;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.obtaza.ailive.BroadcastConfigActivity;

public final class BroadcastConfigDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BroadcastConfigActivity activity;

    public BroadcastConfigDialogListener(BroadcastConfigActivity broadcastConfigActivity, int i) {
        this.mode = i;
        this.activity = broadcastConfigActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                activity.commitConfig();
                activity.proceedToBroadcast();
                return;
            case 1:
                // Ask before overriding the keep-alive gate
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(2131887047);
                builder.setMessage(2131887044);
                // The confirm button is a new instance with mode 2, which lands in the default
                // branch. The null negative listener just dismisses the dialog.
                builder.setPositiveButton(2131887046, new BroadcastConfigDialogListener(activity, 2));
                builder.setNegativeButton(2131887045, null);
                builder.create().show();
                return;
            default:
                // This is a static flag, so the override outlives this dialog and this activity
                // instance.
                KeepAliveGate.overridden = true;
                Log.w("BroadcastConfig",
                        "keep-alive gate overridden by the merchant after the settings page could not open");
                // As in mode 0, the config is committed before proceedToBroadcast is called.
                activity.commitConfig();
                activity.proceedToBroadcast();
                return;
        }
    }
}
