/*
 * Click handler for one welcome prompt row: mode 0 opens that row for editing, and any other mode
 * deletes it. Both branches first handle a pending edit on another row through applyPendingEdit.
 * When the returned index lies before the target, the target index moves down by one. Each branch
 * ends by focusing the pending editor, and nothing happens when the activity has no edit state.
 */
package app.live;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.obtaza.ailive.WelcomePromptsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WelcomePromptsClickListener implements View.OnClickListener {
    public final int mode;
    public final WelcomePromptsHelper owner;
    public final int position;

    /**
     * The arguments come as helper, position, then mode.
     */
    public WelcomePromptsClickListener(WelcomePromptsHelper helper, int i, int i1) {
        this.mode = i1;
        this.owner = helper;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        if (this.mode != 0) {
            // Delete segment branch; apply pending edit then remove selected segment at position
            WelcomePromptsActivity activity = this.owner.activity;
            TextSegmentQueue queue = activity.editState;
            if(queue != null) {
                int editing = activity.pendingEditIndex;
                int index = this.position;
                // Example: while row 1 is being edited, deleting row 3 gets 1 back from
                // applyPendingEdit, so row 2 is removed. When no edit is pending, or the pending
                // edit is on the row being deleted, the pending edit is dropped instead of
                // applied.
                if(editing >= 0 && editing != index) {
                    int applied = WelcomePromptsActivity.applyPendingEdit(activity);
                    if(applied >= 0 && applied < index) {
                        index--;
                    }
                } else {
                    activity.pendingEditIndex = -1;
                    activity.pendingText = null;
                }
                ArrayList items = queue.items;
                // An out-of-range index is ignored, so a stale position removes nothing.
                if(index >= 0 && index < items.size()) {
                    items.remove(index);
                }
                Dialog dialog = activity.activeDialog;
                Window window = dialog != null ? dialog.getWindow() : null;
                // The keyboard is hidden in the active dialog's window, if there is one, before
                // focus moves.
                ViewUtils.hideKeyboardInWindow(window);
                activity.focusPendingEditor();
            }
        } else {
            // Edit branch; start editing segment at position, adjust index if needed and focus pending editor
            WelcomePromptsActivity activity = this.owner.activity;
            if(activity.editState != null) {
                int editing = activity.pendingEditIndex;
                int index = this.position;
                // Clicking the row that is already being edited does nothing.
                if(index != editing) {
                    int applied = WelcomePromptsActivity.applyPendingEdit(activity);
                    if(applied >= 0 && applied < index) {
                        index--;
                    }
                    List list = Collections.unmodifiableList(((TextSegmentQueue)activity.editState).items);
                    // Out-of-range rows and rows with status 4 are not opened; the editor is only
                    // refocused.
                    if(index < 0 || index >= list.size() || ((CustomerStatusHolder)list.get(index)).status == 4) {
                        activity.focusPendingEditor();
                    } else {
                        activity.pendingEditIndex = index;
                        activity.pendingText = ((CustomerStatusHolder)list.get(index)).text;
                        activity.focusPendingEditor();
                    }
                }
            }
        }
    }
}
