/*
 * On dismissal, clears the ProfileFragment field that holds the dismissed dialog, together with
 * the view or label paired with it.
 */
package app.live;

import android.content.DialogInterface;

/**
 * Clears the fragment's reference when a dialog is dismissed. Modes 0 to 3 pick a field, and any
 * other mode means the rename dialog.
 */
public final class DialogDismissListener2
        implements DialogInterface.OnDismissListener {
    public final ProfileFragment owner;
    public final CancelableDialog target;
    public final int mode;

    public DialogDismissListener2(ProfileFragment owner, CancelableDialog target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                // The check uses reference identity. Dismissing an older dialog therefore leaves a
                // newer dialog stored in the same field untouched.
                if (owner.upgradeDialog == target) {
                    owner.upgradeDialog = null;
                    // The paired reference is cleared only together with its dialog, so the two
                    // are never left half-reset.
                    owner.actionLabel = null;
                }
                break;

            case 1:
                if (owner.logoutDialog == target) {
                    owner.logoutDialog = null;
                }
                break;

            case 2:
                if (owner.progressDialog == target) {
                    owner.progressDialog = null;
                    owner.loadingView = null;
                }
                break;

            case 3:
                if (owner.resetDialog == target) {
                    owner.resetDialog = null;
                }
                break;

            default:
                if (owner.deleteDialog == target) {
                    owner.deleteDialog = null;
                    owner.submitButton = null;
                }
                break;
        }
    }
}
