package app.live;

/**
 * The outcome of checking an activation-code or renewal request against the distributor's quota
 * (ActivityHelper.checkPlan): a notice about invalid input, a shortage that blocks the request
 * (with the action that fixes it), or the summary to confirm. value is the amount being granted.
 */
public final class QuotaCheck {
    public final boolean notice;
    public final boolean blocked;
    public final boolean warning;
    public final String title;
    public final String value;
    public final String message;
    public final String actionLabel;
    public final boolean confirmable;

    public QuotaCheck(boolean notice, boolean blocked, boolean warning, String title, String value, String message,
                      String actionLabel, boolean confirmable) {
        this.notice = notice;
        this.blocked = blocked;
        this.warning = warning;
        this.title = title;
        this.value = value;
        this.message = message;
        this.actionLabel = actionLabel;
        this.confirmable = confirmable;
    }

    public static QuotaCheck create(String title, String value, String message) {
        return new QuotaCheck(false, false, false, title, value, message, null, true);
    }

    public static QuotaCheck createNotice(String title, String value, String message, boolean confirmable) {
        return new QuotaCheck(true, false, false, title, value, message, null, confirmable);
    }
}
