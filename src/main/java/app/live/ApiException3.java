/*
 * Checked exception that carries an integer code plus domain and reason strings; a null domain or
 * reason is stored as an empty string.
 */
package app.live;

public final class ApiException3 extends Exception {
    public final int code;
    public final String domain, reason;

    public ApiException3(String message) { this("", "", 0, message); }

    public ApiException3(String domain, String reason, int code, String message) {
        super(message); this.code = code;
        this.domain = domain == null ? "" : domain; this.reason = reason == null ? "" : reason;
    }
}
