/*
 * A single editor-action listener shared by several screens, where kind selects the screen type
 * that target is cast to and how the keyboard's submit action is handled. Each branch returns true
 * when it consumes the action and false to let the default handling run.
 */
package app.live;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.DeregisterActivity;
import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.RegisterActivity;
import com.obtaza.ailive.VoiceSelectionActivity;
import com.obtaza.ailive.WelcomePromptsActivity;

import java.util.regex.Pattern;

public final class EditorActionHandler2 implements TextView.OnEditorActionListener {

    /**
     * 0 is the customer list, 1 is deregister, 2 is login, 3 is register and 4 is voice selection.
     * Any other value treats target as the welcome prompt dialog's root view.
     */
    public final int kind;
    /**
     * Cast in each branch according to kind, so a mismatched pair throws ClassCastException.
     */
    public final KeyEvent.Callback target;

    public EditorActionHandler2(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (this.kind) {
            case 0:
                ChannelCustomersActivity activity = (ChannelCustomersActivity) target;
                // The explicit search action, or any generic submit that isImeSubmit accepts,
                // triggers the search.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    int customersMode = ChannelCustomersActivity.DEFAULT_MODE;
                    if (!ViewUtils.isImeSubmit(actionId, event)) {
                        return false;
                    }
                }
                // Drops any pending delayed search so it does not fire again after this immediate
                // load.
                activity.handler.removeCallbacks(activity.searchRunnable);
                ViewUtils.hideKeyboard(v);
                // Searching always restarts at page 1.
                activity.loadCustomers(1);
                return true;
            case 1:
                DeregisterActivity deregisterActivity = (DeregisterActivity) target;
                int deregisterMode = DeregisterActivity.DEFAULT_MODE;
                if (ViewUtils.isImeSubmit(actionId, event)) {
                    // On these forms submit only hides the keyboard and consumes the action. No
                    // form submission happens here.
                    ViewUtils.hideKeyboardForActivity(deregisterActivity);
                    return true;
                }
                return false;
            case 2:
                LoginActivity loginActivity = (LoginActivity) target;
                int defaultFlag = LoginActivity.FLAG_NONE;
                if (!ViewUtils.isImeSubmit(actionId, event)) {
                    return false;
                }
                ViewUtils.hideKeyboardForActivity(loginActivity);
                // Login is submitted only when the button is visible and enabled. The action is
                // consumed either way, so the keyboard's default behaviour never runs.
                if (loginActivity.loginButton.isShown() && loginActivity.loginButton.isEnabled()) {
                    loginActivity.submitLogin();
                    return true;
                }
                return true;
            case 3:
                RegisterActivity registerActivity = (RegisterActivity) target;
                Pattern pattern = RegisterActivity.PHONE_PATTERN;
                if (ViewUtils.isImeSubmit(actionId, event)) {
                    ViewUtils.hideKeyboardForActivity(registerActivity);
                    return true;
                }
                return false;
            case 4:
                VoiceSelectionActivity voiceActivity = (VoiceSelectionActivity) target;
                int voiceMode = VoiceSelectionActivity.DEFAULT_VALUE;
                // The search action is accepted here as well as a generic submit.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || ViewUtils.isImeSubmit(actionId, event)) {
                    ViewUtils.hideKeyboardForActivity(voiceActivity);
                    return true;
                }
                return false;
            default:
                View rootView = (View) target;
                int welcomeIndex = WelcomePromptsActivity.INITIAL_STATE;
                if (!ViewUtils.isImeSubmit(actionId, event)) {
                    return false;
                }
                View save = rootView.findViewById(R.id.prompt_title_confirm_button);
                // Submit acts like tapping the confirm button, but only when that button is
                // enabled. Otherwise it just hides the keyboard.
                if (save.isEnabled()) {
                    save.performClick();
                } else {
                    ViewUtils.hideKeyboard(v);
                }
                return true;
        }
    }
}
