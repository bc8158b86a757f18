package app.live;

import android.view.View;

import com.obtaza.ailive.LoginActivity;

/**
 * Action codes: 0 logs in, 1 confirms the merchant choice, 2 and 3 open the contact dialog, and
 * anything else opens registration.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final int action;
    public final LoginActivity activity;
    public LoginClickListener(LoginActivity loginActivity, int i) {
        this.action = i;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity activity = this.activity;
        switch (this.action) {
            case 0 -> activity.submitLogin();
            case 1 -> {
                int position = activity.merchantSpinner.getSelectedItemPosition();
                // getSelectedItemPosition returns -1 when nothing is selected. That case, or an
                // index past the list, shows an error instead of saving.
                if (position >= 0 && position < activity.merchantItems.size()) {
                    activity.credentialStore.updateMerchant((MerchantInfo) activity.merchantItems.get(position));
                    // Like an automatic merchant choice, login completes through the update check.
                    activity.requestBootstrap();
                } else {
                    activity.showMessage(activity.getString(2131886777));
                }
            }
            case 2, 3 -> {
                String url = activity.getBackendUrl();
                ContactQrCache.showContactDialog(activity, url, ContactQrCache.findEntry(url), null);
            }
            default -> activity.openRegister(null);
        }
    }
}
