/*
 * Each of the two overrides calls the platform setter first and then stores the flag in a public
 * field, so other code can read the last value set. Both fields stay false until their setter is
 * called.
 */
package app.live;

import android.app.Dialog;
import android.content.Context;

// Dialog that remembers its cancelable flags.
public final class CancelableDialog extends Dialog {
    public boolean cancelable;
    public boolean canceledOnTouchOutside;

    @Override
    public final void setCancelable(boolean z) {
        super.setCancelable(z);
        this.cancelable = z;
    }

    @Override
    public final void setCanceledOnTouchOutside(boolean z) {
        super.setCanceledOnTouchOutside(z);
        this.canceledOnTouchOutside = z;
    }

    public CancelableDialog(Context context, int i) {
        super(context, i);
    }
}
