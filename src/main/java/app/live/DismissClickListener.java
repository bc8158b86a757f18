/*
 * Click listener that closes the dialog it was built with. Every kind, from 0 to 15 and through
 * the default branch, ends in dismiss(), so the dialog closes whichever kind is given. The
 * branches differ only in reading a constant from one of the screen classes into a local before
 * dismissing. One class can therefore serve dialogs on many screens, each passing its own kind.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.ChannelCodesActivity;
import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.DeregisterActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.ReferenceScriptActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

import androidx.appcompat.app.AlertDialog;

public final class DismissClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    /**
     * Selects the branch in onClick; any value outside 0 to 15 takes the default branch.
     */
    public final int kind;

    public DismissClickListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    /**
     * Dismisses the dialog captured at construction, not one looked up from the clicked view, so
     * the view argument plays no part.
     */
    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        AlertDialog dialog = this.dialog;
        switch (kind) {
            case 0:
                dialog.dismiss();
                return;

            case 1: {
                int defaultValue = AiScriptActivity.DEFAULT_MODE;
                dialog.dismiss();
                return;
            }

            case 2: {
                int defaultValue = BroadcastConfigActivity.DEFAULT_VALUE;
                dialog.dismiss();
                return;
            }

            case 3: {
                int defaultValue = ChannelCodesActivity.DEFAULT_VALUE;
                dialog.dismiss();
                return;
            }

            case 4: {
                int defaultValue = ChannelCustomerDetailActivity.DEFAULT_VALUE;
                dialog.dismiss();
                return;
            }

            case 5: {
                int defaultValue = ChannelCustomerDetailActivity.DEFAULT_VALUE;
                dialog.dismiss();
                return;
            }

            case 6: {
                int defaultValue = ChannelCustomerDetailActivity.DEFAULT_VALUE;
                dialog.dismiss();
                return;
            }

            case 7: {
                int defaultValue = DeregisterActivity.DEFAULT_MODE;
                dialog.dismiss();
                return;
            }

            case 8:
                dialog.dismiss();
                return;

            case 9:
                dialog.dismiss();
                return;

            case 10:
                dialog.dismiss();
                return;

            case 11:
                dialog.dismiss();
                return;

            case 12: {
                int defaultValue = MainActivity.DEFAULT_STATE;
                dialog.dismiss();
                return;
            }

            case 13: {
                int defaultValue = ReferenceScriptActivity.initialValue;
                dialog.dismiss();
                return;
            }

            case 14: {
                int defaultValue = ReferenceScriptActivity.initialValue;
                dialog.dismiss();
                return;
            }

            case 15:
                dialog.dismiss();
                return;

            // The default branch ends with break rather than return, which has the same effect
            // because it is the last statement.
            default: {
                int defaultValue = VoiceSelectionActivity.DEFAULT_VALUE;
                dialog.dismiss();
                break;
            }
        }
    }
}
