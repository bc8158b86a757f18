package app.live;

/**
 * The notice row of a channel quota form as ActivityHelper.checkPlan builds it: a SettingRow whose
 * action may go ahead (enabled), an error for invalid input or a quota shortage (with the action
 * that fixes it as its note), or the summary to confirm.
 */
public final class QuotaCheck extends SettingRow {
    public QuotaCheck(boolean enabled, boolean error, boolean warning, String title, String detail, String countdown,
                      String note, boolean highlight) {
        super(enabled, error, warning, title, detail, countdown, note, highlight);
    }

    /** The summary of a request the quota covers. */
    public static QuotaCheck create(String title, String value, String message) {
        return new QuotaCheck(true, false, false, title, value, message, null, false);
    }

    /** A notice that lets the action go ahead only when allowed, and shows as an error otherwise. */
    public static QuotaCheck createNotice(String title, String value, String message, boolean allowed) {
        return new QuotaCheck(allowed, !allowed, false, title, value, message, null, false);
    }
}
