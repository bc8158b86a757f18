/*
 * Applies a finished prompt edit for WelcomePromptsActivity. The text is accepted only for the
 * index that is pending edit and is applied through applyPendingEdit. After that the dialog's
 * keyboard is hidden and a refresh is posted to the prompt list.
 */
package app.live;

import android.app.Dialog;
import android.view.View;

import com.obtaza.ailive.WelcomePromptsActivity;

public final class WelcomePromptsHelper {
    public final WelcomePromptsActivity activity;

    public WelcomePromptsHelper(WelcomePromptsActivity activity) {
        this.activity = activity;
    }

    public void updatePrompt(String text, int index) {
        WelcomePromptsActivity activity = this.activity;
        // A call that arrives while an edit is being applied, or for any other index, is dropped.
        if (activity.applyingEdit) return;
        if (index != activity.pendingEditIndex || activity.editState == null) return;
        activity.pendingText = text;
        WelcomePromptsActivity.applyPendingEdit(activity);
        Dialog dialog = activity.activeDialog;
        ViewUtils.hideKeyboardInWindow(dialog == null ? null : dialog.getWindow());
        View promptListView = activity.promptListView;
        if (promptListView != null) {
            promptListView.post(new WelcomePromptsRunnable(activity, 3));
        }
    }
}
