package app.live;

/**
 * A notice row under a form: its text lines, whether it shows as an error or a warning, and
 * whether the form's action may go ahead (read as enabled, valid and allowed).
 */
public class SettingRow {
    public final boolean enabled;
    public final boolean valid;
    public final boolean allowed;
    public final boolean error;
    public final boolean warning;
    public final String title;
    public final String detail;
    public final String countdown;
    public final String note;
    public final boolean highlight;

    public SettingRow(boolean enabled, boolean error, boolean warning, String title, String detail,
            String countdown, String note, boolean highlight) {
        this.enabled = enabled;
        this.valid = enabled;
        this.allowed = enabled;
        this.error = error;
        this.warning = warning;
        this.title = title;
        this.detail = detail;
        this.countdown = countdown;
        this.note = note;
        this.highlight = highlight;
    }

    /** A plain row that lets the action go ahead. */
    public static SettingRow of(String title, String detail, String note) {
        return new SettingRow(true, false, false, title, detail, null, note, false);
    }
}
