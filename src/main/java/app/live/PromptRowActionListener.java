package app.live;

import android.view.View;

import com.obtaza.ailive.WelcomePromptsActivity;

/**
 * A prompt row of the inline list (PromptAnimator.bindList): its edit button (mode 1) and the row
 * itself (mode 0) both put that row into edit mode and focus its input.
 */
public final class PromptRowActionListener implements View.OnClickListener {
    public final WelcomePromptsHelper callback;
    public final int index;
    public final int mode;

    public PromptRowActionListener(WelcomePromptsHelper callback, int index, int mode) {
        this.callback = callback;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        WelcomePromptsActivity activity = callback.activity;
        if (activity.applyingEdit || activity.saving) {
            return;
        }
        activity.pendingEditIndex = index;
        activity.pendingText = null;
        activity.focusPendingEditor();
    }
}
