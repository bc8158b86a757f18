/*
 * A StatusEntry tagged "revoke" with the HTTP status, which also keeps the server's error code in
 * code2 and its reason in detail.
 */
package app.live;

public final class RevokeError extends StatusEntry {
    public final String code2;
    public final String detail;

    public RevokeError(int httpStatus, String code, String reason) {
        super("revoke", httpStatus);
        this.code2 = code;
        this.detail = reason;
    }
}
