/*
 * Click handler whose behaviour depends on an action code. Codes 0, 1 and 2 dismiss the dialog.
 * Any other code cancels it only when the dialog is both cancelable and set to cancel on an
 * outside touch.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.AiScriptActivity;

public final class DialogDismissListener implements View.OnClickListener {
    public final int action;
    public final CancelableDialog dialog;

    public DialogDismissListener(CancelableDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                int i = AiScriptActivity.DEFAULT_MODE;
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            case 2:
                this.dialog.dismiss();
                return;
            default:
                // If either flag is false, the click does nothing and the dialog stays open.
                if (this.dialog.cancelable && this.dialog.canceledOnTouchOutside) {
                    this.dialog.cancel();
                    return;
                } else {
                    return;
                }
                
        }
    }
}
