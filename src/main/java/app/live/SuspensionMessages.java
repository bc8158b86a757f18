package app.live;

import com.obtaza.ailive.R;

/**
 * Login message for an account or merchant that the backend has stopped (403, or 401
 * SESSION_REVOKED with such a reason).
 */
public final class SuspensionMessages {
    private SuspensionMessages() {
    }

    public static int messageResFor(String code, String reason) {
        if ("user_disabled".equalsIgnoreCase(reason)) {
            return R.string.login_user_disabled;
        }
        if ("MERCHANT_SUSPENDED".equalsIgnoreCase(code) || "merchant_suspended".equalsIgnoreCase(reason)
                || "tenant_suspended".equalsIgnoreCase(reason)) {
            return R.string.login_merchant_suspended;
        }
        return R.string.login_access_restricted;
    }
}
