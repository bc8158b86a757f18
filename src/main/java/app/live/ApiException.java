package app.live;

/**
 * Checked exception carrying a numeric code, an error code string and a
 * detail string; empty strings stand in for missing ones.
 */
public final class ApiException extends Exception {

    public final int code;
    public final String detail;
    public final String hint;

    /**
     * This form treats its second argument as the error code and leaves hint empty. For example,
     * (404, "NOT_FOUND", msg) gives detail "NOT_FOUND" and hint "".
     */
    public ApiException(int code, String detail, String message) {
        this(detail, "", code, message);
    }

    public ApiException(String errorCode, String detail, int statusCode, String message) {
        super(message);
        this.code = statusCode;
        // The detail field holds errorCode, and hint holds the detail argument.
        this.detail = errorCode == null ? "" : errorCode;
        this.hint = detail == null ? "" : detail;
    }
}
