/*
 * A checked exception describing a service failure with title and detail text, hint and action
 * strings, retry and silent flags, an error code and a JSON payload. Every shorter constructor
 * delegates down to the nine-argument one, which alone assigns fields.
 */
package app.live;

import org.json.JSONObject;

public final class ServiceException extends Exception {
    public final String title;
    public final boolean silent;
    public final String detail;
    public final String hint;
    public final boolean retryable;
    public final String action;
    public final int errorCode;
    public final String extra;
    public final JSONObject payload;

    public ServiceException(String title, String detail) {
        this(title, detail, "", false, "", false);
    }

    public ServiceException(int code, String title, String detail) {
        this(title, detail, "", false, "", false, code, "", new JSONObject());
    }

    public ServiceException(String title, String detail, String hint) {
        // The only short form that marks the error retryable.
        this(title, detail, hint, true, "", false);
    }

    public ServiceException(String title, String detail, String hint, boolean retryable, String action, boolean silent) {
        // Fills the remaining fields with defaults: code 0, an empty extra and a fresh empty
        // payload.
        this(title, detail, hint, retryable, action, silent, 0, "", new JSONObject());
    }

    public ServiceException(String title, String detail, String hint, boolean retryable, String action, boolean silent,
                            int code, String extra, JSONObject payload) {
        // Example: title "Login" and detail "expired" give the message "Login: expired".
        super(title + ": " + detail);
        this.title = title;
        this.detail = detail;
        // Hint, action and extra become empty strings on null, while title, detail and payload are
        // kept as passed.
        this.hint = hint == null ? "" : hint;
        this.retryable = retryable;
        this.action = action == null ? "" : action;
        this.silent = silent;
        this.errorCode = code;
        this.extra = extra == null ? "" : extra;
        this.payload = payload;
    }
}
