/*
 * Forwards a text field's submit to WelcomePromptsHelper with the mode fixed at construction.
 */
package app.live;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * 输入框的提交回调：在输入法提交动作或回车键时，把文本连同 {@link #mode} 交给
 * {@link WelcomePromptsHelper#updatePrompt}。
 */
public final class TextSubmitListener implements TextView.OnEditorActionListener {

    public final WelcomePromptsHelper handler;
    public final int mode;

    public TextSubmitListener(WelcomePromptsHelper handler, int mode) {
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public final boolean onEditorAction(TextView type, int actionId, KeyEvent event) {
        if (ViewUtils.isImeSubmit(actionId, event)) {
            String text = type.getText().toString();
            handler.updatePrompt(text, mode);
            // Returning true consumes the submit; other actions return false, so the default
            // editor handling runs.
            return true;
        }
        return false;
    }
}
