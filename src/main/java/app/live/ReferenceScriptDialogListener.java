/*
 * Handles a draft-recovery dialog button. Both modes remove the stored drafts that match the
 * recovered draft's scope. Mode 0 also puts the draft's visibleText back into the input and
 * refreshes the counter and the buttons.
 */
package app.live;

import android.content.DialogInterface;

import com.obtaza.ailive.ReferenceScriptActivity;

// Dialog click listener used in ReferenceScriptActivity to handle positive/negative actions.
public final class ReferenceScriptDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ReferenceScriptActivity activity;
    public final RecoveredDraft controller;
    public ReferenceScriptDialogListener(ReferenceScriptActivity activity, RecoveredDraft controller, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.controller = controller;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.mode != 0) {
            this.activity.scriptStore.removeMatching(this.controller.scope);
            return;
        }
        // Mode 0 removes the stored entries before restoring the text, then refreshes the counter
        // before the buttons.
        this.activity.scriptStore.removeMatching(this.controller.scope);
        this.activity.setInputTextSilently(this.controller.visibleText);
        this.activity.updateCounter();
        this.activity.updateButtons();
    }
}
