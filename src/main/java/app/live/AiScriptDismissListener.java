/*
 * Clears the activity's infoDialog reference when the dismissed dialog is still the one stored
 * there. Both action branches run identical code.
 */
package app.live;

import android.content.DialogInterface;

import com.obtaza.ailive.AiScriptActivity;

public final class AiScriptDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final AiScriptActivity activity;
    public final CancelableDialog dialog;

    public AiScriptDismissListener(AiScriptActivity activity, CancelableDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (action) {
            case 0:
                CancelableDialog dialog = this.dialog;
                AiScriptActivity activity = this.activity;
                // The identity check keeps a newer dialog, stored after this one, from being
                // cleared by this dialog's dismissal.
                if (activity.infoDialog == dialog) {
                    activity.infoDialog = null;
                }
                break;
            default:
                dialog = this.dialog;
                activity = this.activity;
                if (activity.infoDialog == dialog) {
                    activity.infoDialog = null;
                }
                break;
        }
    }
}
