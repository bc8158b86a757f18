package app.live;

import android.view.View;

import com.obtaza.ailive.LoginActivity;

/**
 * Action codes: 0 logs in, 1 confirms the server choice, 2 and 3 open the agreement page, and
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
            case 0 -> activity.onLoginClicked();
            case 1 -> {
                int position = activity.serverSpinner.getSelectedItemPosition();
                // getSelectedItemPosition returns -1 when nothing is selected. That case, or an
                // index past the list, shows an error instead of saving.
                if (position >= 0 && position < activity.servers.size()) {
                    activity.serverStore.setSelected((ServerOption) activity.servers.get(position));
                    activity.refreshServerViews();
                } else {
                    activity.showError(activity.getString(2131886777));
                }
            }
            case 2 -> {
                String url = activity.getAgreementUrl();
                WebPageLauncher.open(activity, url, WebPageLauncher.titleFor(url), null);
            }
            case 3 -> {
                String url = activity.getAgreementUrl();
                WebPageLauncher.open(activity, url, WebPageLauncher.titleFor(url), null);
            }
            default -> activity.openRegistration(null);
        }
    }
}
