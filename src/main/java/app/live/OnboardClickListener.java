/*
 * Click listener for the channel onboarding screen; action selects the behaviour. It can close the
 * screen, validate the form and submit an onboarding request in the background, or open the
 * customer list filtered by phone. It can also copy the draft name with a toast, or open the
 * merchant detail and close.
 */
package app.live;

import android.view.View;
import android.widget.EditText;

import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.ChannelOnboardActivity;

public final class OnboardClickListener implements View.OnClickListener {
    public final int action;
    public final ChannelOnboardActivity activity;

    public OnboardClickListener(ChannelOnboardActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public final void onClick(View v) {
        switch(this.action) {
                case 0 -> { int defaultValue = ChannelOnboardActivity.defaultValue; this.activity.finish(); }
                case 1 -> {
                    ChannelOnboardActivity activity = this.activity;
                    // The submitting flag blocks a second submission while one is running;
                    // setSubmitting(true) is called before the background work starts.
                    if (!activity.submitting) {
                        String normalizedPhone = LiveHelpers.normalizePhone(activity.phoneInput.getText());
                        // Validation state is applied to the root view along with whether the
                        // normalized phone equals the saved phone; submission needs both a valid
                        // result and a phone that normalized.
                        SettingRow handler = ChannelOnboardActivity.applyChannelState(activity.rootView, LiveHelpers.getCurrentSession(), normalizedPhone != null && normalizedPhone.equals(activity.savedPhone));
                        if (handler.valid && normalizedPhone != null) {
                            ViewUtils.hideKeyboardForActivity(activity);
                            // Both second inputs are parsed as long and narrowed to int.
                            int freeSeconds = (int) LiveHelpers.parseSecondsInput(((EditText)activity.formController.slot).getText());
                            int billableSeconds = (int) LiveHelpers.parseSecondsInput(((EditText)activity.formController.second).getText());
                            String verifyCode = activity.verifyInput.getText() != null ? activity.verifyInput.getText().toString().trim() : "";
                            // The key is built from the action name, the phone and verify code
                            // joined by a bar, and both second counts; pendingRequest turns it
                            // into the token sent with the request.
                            String pendingKey = activity.pendingRequest.tokenFor(DistributorInfo.buildKey("onboard", normalizedPhone + "|" + verifyCode, freeSeconds, billableSeconds));
                            activity.setSubmitting(true);
                            // runInBackground gets the request task, a result handler bound to the
                            // phone and free seconds, and a CallbackAdapter bound to the phone.
                            activity.runInBackground(new CustomerListCallback(pendingKey, normalizedPhone, freeSeconds, billableSeconds, verifyCode), new OnboardResultHandler(activity, normalizedPhone, freeSeconds), new CallbackAdapter(activity, 6, normalizedPhone), true);
                        }
                    }
                }
                // The query drops the first seven characters of the normalized phone; a phone that
                // does not normalize sends an empty query.
                case 2 -> { String normalized = LiveHelpers.normalizePhone(this.activity.phoneInput.getText()); this.activity.startActivity(this.activity.createIntent(ChannelCustomersActivity.class).putExtra("com.obtaza.ailive.extra.CHANNEL_QUERY", normalized != null ? normalized.substring(7) : "")); }
                case 3 -> this.activity.copyAndToast(this.activity.draftName, this.activity.getString(2131886299));
                // The detail screen opens only when merchantId is non-empty, but the screen
                // finishes either way.
                default -> { if (!this.activity.merchantId.isEmpty()) this.activity.startActivity(this.activity.createIntent(ChannelCustomerDetailActivity.class).putExtra("com.obtaza.ailive.extra.CHANNEL_MERCHANT_ID", this.activity.merchantId)); this.activity.finish(); }
        }
    }
}
