package app.live;

/**
 * Why a live session failed to start: the HTTP status (0 or less for no response), the error code
 * and the server's message and detail.
 */
public final class StartFailure {
    public final int status;
    public final String code;
    public final String message;
    public final String detail;

    public StartFailure(int status, String code, String message, String detail) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
