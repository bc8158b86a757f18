/*
 * Exception carrying a numeric code and a detail string that is never null.
 */
package app.live;

public final class ApiException5
extends Exception {
    public final int code;
    public final String detail;

    public ApiException5(int code, String detail, String message) {
        super(message);
        this.code = code;
        this.detail = detail == null ? "" : detail;
    }
}
