/*
 * Runnable that, by step, either closes the registration screen with result -1 (RESULT_OK), or
 * clears the submitting flag, refreshes the button and calls submit(false).
 */
package app.live;

import com.obtaza.ailive.RegisterActivity;

import java.util.regex.Pattern;

public final class RegisterStepRunnable implements Runnable {
    public final int step;
    public final RegisterActivity owner;

    public RegisterStepRunnable(RegisterActivity activity, int step) { this.step = step; this.owner = activity; }

    @Override
    public final void run() {
        switch(step) {
            case 0 -> {
                Pattern pattern = RegisterActivity.PHONE_PATTERN;
                RegisterActivity activity = owner;
                // A finishing or destroyed activity is left alone, so a late post does not act on
                // a closed screen.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.setResult(-1);
                activity.finish();
            }
            default -> {
                Pattern pattern = RegisterActivity.PHONE_PATTERN;
                // submitting is cleared before the button refresh so the button shows the idle
                // state.
                owner.submitting = false;
                owner.refreshSubmitButton();
                owner.submit(false);
            }
        }
    }
}
