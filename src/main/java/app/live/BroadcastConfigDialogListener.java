package app.live;

import android.content.DialogInterface;
import android.util.Log;

import com.obtaza.ailive.BroadcastConfigActivity;

/**
 * mode 0 commits and proceeds. mode 1 asks for confirmation first. Any other value overrides the
 * gate, then commits and proceeds.
 */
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
                G.k_2 builder = new G.k_2(activity);
                builder.u(2131887047);
                builder.r(2131887044);
                // Confirming reuses this class with mode 2, and the negative button does nothing.
                builder.t(2131887046, new BroadcastConfigDialogListener(activity, 2));
                builder.s(2131887045, null);
                builder.g().show();
                return;
            default:
                // The flag is static, so the override outlasts this activity.
                KeepAliveGate.overridden = true;
                Log.w("BroadcastConfig",
                        "keep-alive gate overridden by the merchant after the settings page could not open");
                // The config is committed before proceeding, in both paths that proceed.
                activity.commitConfig();
                activity.proceedToBroadcast();
                return;
        }
    }
}
