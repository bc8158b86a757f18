package app.live;

/**
 * Login message for an account or merchant that the backend has stopped (403, or 401
 * SESSION_REVOKED with such a reason).
 */
public final class SuspensionMessages {
    private SuspensionMessages() {
    }

    /** The first-commit rule: ViewUtils.disabledMessageRes. */
    public static int messageResFor(String code, String reason) {
        return ViewUtils.disabledMessageRes(code, reason);
    }
}
