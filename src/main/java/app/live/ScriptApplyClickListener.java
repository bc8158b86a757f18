/*
 * Click handler that dismisses the given dialog and then starts script generation on the
 * AiScriptActivity, using the title, replace flag and offset captured when the listener was built.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.AiScriptActivity;

public final class ScriptApplyClickListener implements View.OnClickListener {
    public final AiScriptActivity activity;
    public final CancelableDialog dialog;
    public final String title;
    public final boolean replace;
    public final long offset;

    public ScriptApplyClickListener(AiScriptActivity activity, CancelableDialog dialog, String title, boolean replace, long offset) {
        this.activity = activity;
        this.dialog = dialog;
        this.title = title;
        this.replace = replace;
        this.offset = offset;
    }

    @Override
    public final void onClick(View view) {
        int i = AiScriptActivity.DEFAULT_MODE;
        // The dialog is dismissed first, so it is already closed if startGeneration throws.
        dialog.dismiss();
        activity.startGeneration(title, replace, offset);
    }
}
