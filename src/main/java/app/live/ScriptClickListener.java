/*
 * Opens a slot of a LiveSlotsFragment for the fragment's liveId. Kind 0 always opens the slot
 * editor. Other kinds open the editor only for a "pasted_script" slot that is not read-only. Any
 * other slot starts the activity built by referenceScriptIntent, with its last flag false. newTask
 * is passed through on every path.
 */
package app.live;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class ScriptClickListener implements View.OnClickListener {
    public final int kind;
    public final LiveSlotsFragment owner;
    public final AppCompatActivity target;
    public final LiveSlot item;
    public final boolean newTask;

    public ScriptClickListener(LiveSlotsFragment liveSlotsFragment, AppCompatActivity contextOwner, LiveSlot draftContent, boolean z, int i) {
        this.kind = i;
        this.owner = liveSlotsFragment;
        this.target = contextOwner;
        this.item = draftContent;
        this.newTask = z;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean z = this.newTask;
        LiveSlot draft = this.item;
        AppCompatActivity host = this.target;
        LiveSlotsFragment fragment = this.owner;
        switch (this.kind) {
            case 0:
                ActivityHelper.openSlotEditor(host, fragment.liveId, draft, z);
                return;
            default:
                String str = fragment.liveId;
                boolean isPasted = "pasted_script".equals(draft.kind);
                AppCompatActivity contextOwner = host;
                if (isPasted && !draft.readOnly) {
                    ActivityHelper.openSlotEditor(host, str, draft, z);
                    return;
                } else {
                    contextOwner.startActivity(ActivityHelper.referenceScriptIntent(host, str, draft, z, false));
                    return;
                }
        }
    }
}
