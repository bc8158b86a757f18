/*
 * Editor action listener that hides the soft keyboard when ViewUtils.isImeSubmit accepts the
 * action id and key event. It then returns true, which consumes the event. Otherwise it returns
 * false, so the TextView falls back to its default handling. Every actionCode branch, default
 * included, runs the same code, so the code value does not change behaviour.
 */
package app.live;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    /**
     * Any value, in range or not, behaves the same, because the default branch repeats the
     * numbered cases.
     */
    public final int actionCode;

    public EditorActionHandler(int actionCode) {
        this.actionCode = actionCode;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        switch (actionCode) {
            case 0:
                if (!ViewUtils.isImeSubmit(i, keyEvent)) {
                    // Returning false leaves the keyboard as it is and lets the framework run its
                    // default editor action.
                    return false;
                }
                ViewUtils.hideKeyboard(textView);
                return true;
            case 1:
                if (!ViewUtils.isImeSubmit(i, keyEvent)) {
                    return false;
                }
                ViewUtils.hideKeyboard(textView);
                return true;
            case 2:
                if (!ViewUtils.isImeSubmit(i, keyEvent)) {
                    return false;
                }
                ViewUtils.hideKeyboard(textView);
                return true;
            case 3:
                if (!ViewUtils.isImeSubmit(i, keyEvent)) {
                    return false;
                }
                ViewUtils.hideKeyboard(textView);
                return true;
            case 4:
                if (!ViewUtils.isImeSubmit(i, keyEvent)) {
                    return false;
                }
                ViewUtils.hideKeyboard(textView);
                return true;
            case 5:
                if (!ViewUtils.isImeSubmit(i, keyEvent)) {
                    return false;
                }
                ViewUtils.hideKeyboard(textView);
                return true;
            default:
                if (!ViewUtils.isImeSubmit(i, keyEvent)) {
                    return false;
                }
                ViewUtils.hideKeyboard(textView);
                return true;
        }
    }
}
