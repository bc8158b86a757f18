/*
 * Handles clicks for a WelcomePromptsActivity and its EditText, choosing behaviour by kind. Kind 0
 * puts the activity into edit mode and focuses the input. Any other kind hides the keyboard and
 * sends the current input text to submitPrompt.
 */
package app.live;

import android.view.View;
import android.widget.EditText;

import app.sheet.TaskRunnable;

import com.obtaza.ailive.WelcomePromptsActivity;

public final class ClickHandler2 implements View.OnClickListener {
    public final int kind;
    public final WelcomePromptsActivity activity;
    public final EditText input;

    public ClickHandler2(WelcomePromptsActivity activity, EditText input, int kind) {
        this.activity = activity;
        this.input = input;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Switches to edit mode and refreshes the views before focusing the input. The
            // TaskRunnable is posted so it runs after this click returns.
            case 0:
                // Both state fields are written before updateEditorViews, so the refresh reads the
                // new mode and status.
                activity.editorMode = 2;
                activity.statusState = 1;
                activity.updateEditorViews();
                input.requestFocus();
                input.post(new TaskRunnable(23, input));
                break;
            default:
                int localIndex = WelcomePromptsActivity.INITIAL_STATE;
                // The text is read before the keyboard is hidden and is passed on as is, even when
                // empty.
                String text = input.getText().toString();
                ViewUtils.hideKeyboard(view);
                activity.submitPrompt(text);
                break;
        }
    }
}
