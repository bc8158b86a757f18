/*
 * Routes clicks from RegisterActivity's controls to that activity, the action chosen by the id
 * fixed at construction. Ids 0 and 2 finish the activity and id 3 calls submit(true). Ids 1, 4 and
 * every other id flip the agreed flag, then refresh the agreement view and the submit button.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.RegisterActivity;

import java.util.regex.Pattern;

public final class RegisterClickListener implements View.OnClickListener {

    public final int actionId;
    public final RegisterActivity registerActivity;

    public RegisterClickListener(RegisterActivity registerActivity, int actionId) {
        this.actionId = actionId;
        this.registerActivity = registerActivity;
    }

    @Override
    public final void onClick(View view) {
        int actionId = this.actionId;
        RegisterActivity registerActivity = this.registerActivity;
        switch (actionId) {
            case 0:
                Pattern pattern = RegisterActivity.PHONE_PATTERN;
                registerActivity.finish();
                break;
            case 1:
                Pattern pattern2 = RegisterActivity.PHONE_PATTERN;
                // The flag is flipped before the two refresh calls so they read the new value; two
                // clicks restore the starting state.
                registerActivity.agreed = !registerActivity.agreed;
                registerActivity.updateAgreementState();
                registerActivity.refreshSubmitButton();
                break;
            case 2:
                Pattern pattern3 = RegisterActivity.PHONE_PATTERN;
                registerActivity.finish();
                break;
            case 3:
                Pattern pattern4 = RegisterActivity.PHONE_PATTERN;
                // No other id calls submit.
                registerActivity.submit(true);
                break;
            case 4:
                Pattern pattern5 = RegisterActivity.PHONE_PATTERN;
                registerActivity.agreed = !registerActivity.agreed;
                registerActivity.updateAgreementState();
                registerActivity.refreshSubmitButton();
                break;
            default:
                Pattern pattern6 = RegisterActivity.PHONE_PATTERN;
                registerActivity.agreed = !registerActivity.agreed;
                registerActivity.updateAgreementState();
                registerActivity.refreshSubmitButton();
                break;
        }
    }
}
