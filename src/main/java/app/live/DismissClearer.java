/*
 * On dismissal, casts owner to the class fixed by kind and nulls that owner's dialog field, but
 * only if the field still holds this listener's dialog by reference. The identity check keeps a
 * newer dialog, assigned after this one was shown, from being dropped when the old one closes. The
 * DialogInterface argument is ignored; the dialog given at construction is compared instead. Kinds
 * 7 and the default also clear related fields, and kind 7 may stop polling whether or not its
 * dialog matched.
 */
package app.live;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.ChannelCodesActivity;
import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.WelcomePromptsActivity;

/** Clears the owner's reference to a dialog once that dialog is dismissed. */
public final class DismissClearer implements DialogInterface.OnDismissListener {
    /**
     * Selects owner class and field; a kind that does not match the owner's actual class throws
     * ClassCastException in onDismiss.
     */
    public final int kind;
    public final Object owner;
    public final Dialog dialog;

    public DismissClearer(Object owner, Dialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) this.owner;
                AlertDialog shown = (AlertDialog) this.dialog;
                // Reference comparison, so a distinct but equal dialog is not cleared.
                if (activity.activeDialog == shown) {
                    activity.activeDialog = null;
                }
                return;
            }
            case 1: {
                ChannelCodesActivity activity = (ChannelCodesActivity) this.owner;
                CancelableDialog shown = (CancelableDialog) this.dialog;
                if (activity.loadingDialog == shown) {
                    activity.loadingDialog = null;
                }
                return;
            }
            case 2: {
                ChannelCustomerDetailActivity activity = (ChannelCustomerDetailActivity) this.owner;
                CancelableDialog shown = (CancelableDialog) this.dialog;
                if (activity.dialog == shown) {
                    activity.dialog = null;
                }
                return;
            }
            case 3: {
                ChannelCustomersActivity activity = (ChannelCustomersActivity) this.owner;
                CancelableDialog shown = (CancelableDialog) this.dialog;
                if (activity.filterDialog == shown) {
                    activity.filterDialog = null;
                }
                return;
            }
            // Kinds 4 and 5 clear the same fragment field; kind 4 casts the dialog to AlertDialog
            // first, kind 5 takes any Dialog.
            case 4: {
                LiveSlotsFragment fragment = (LiveSlotsFragment) this.owner;
                AlertDialog shown = (AlertDialog) this.dialog;
                if (fragment.sheetDialog == shown) {
                    fragment.sheetDialog = null;
                }
                return;
            }
            case 5: {
                LiveSlotsFragment fragment = (LiveSlotsFragment) this.owner;
                Dialog shown = this.dialog;
                if (fragment.sheetDialog == shown) {
                    fragment.sheetDialog = null;
                }
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) this.owner;
                AlertDialog shown = (AlertDialog) this.dialog;
                if (activity.settlementDialog == shown) {
                    activity.settlementDialog = null;
                }
                return;
            }
            case 7: {
                ReferenceScriptLauncher launcher = (ReferenceScriptLauncher) this.owner;
                CancelableDialog shown = (CancelableDialog) this.dialog;
                if (launcher.dialog == shown) {
                    // The stored dialog view is cleared together with the dialog.
                    launcher.dialog = null;
                    launcher.dialogView = null;
                }
                // Runs outside the identity check, so polling stops on any dismissal while
                // generating is false.
                if (!launcher.generating) {
                    launcher.shutdownPolling();
                }
                return;
            }
            // Any kind other than 0 to 7, including a negative one, lands here; on a match it
            // drops all editor references and pending edits at once, so no stale view or edit
            // outlives the dialog.
            default: {
                WelcomePromptsActivity activity = (WelcomePromptsActivity) this.owner;
                CancelableDialog shown = (CancelableDialog) this.dialog;
                if (activity.activeDialog == shown) {
                    activity.activeDialog = null;
                    activity.editorView = null;
                    activity.promptListView = null;
                    activity.editState = null;
                    activity.pendingEditIndex = -1;
                    activity.pendingText = null;
                    activity.reopenEditorPending = false;
                    activity.editorMode = 1;
                    activity.replaceDialogPending = false;
                    activity.dialogView = null;
                }
                return;
            }
        }
    }
}
