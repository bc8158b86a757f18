/*
 * When the watched field loses focus, its current text is written back to the welcome prompts
 * helper at this listener's position; gaining focus does nothing. The view must be an EditText.
 */
package app.live;

import android.view.View;
import android.widget.EditText;

public final class FocusCommitListener implements View.OnFocusChangeListener {
    public final WelcomePromptsHelper target;

    public final int position;
    public FocusCommitListener(WelcomePromptsHelper welcomePromptsHelper, int i) {
        this.target = welcomePromptsHelper;
        this.position = i;
    }

    @Override

    public final void onFocusChange(View view, boolean z) {
        if (!z) {
            String text = ((EditText) view).getText().toString();
            this.target.updatePrompt(text, this.position);
        }
    }
}
