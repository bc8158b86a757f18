/*
 * Status-list entry of type "error" carrying HTTP status, error code, message, request id and
 * detail, plus a test for whether the error counts as terminal.
 */
package app.live;

public final class ServiceError extends StatusEntry {

    public final int httpStatus;

    public final String errorCode;

    public final String errorMessage;

    public final String requestId;

    public final String detail;

    public ServiceError(int totalHeight, String errorCode, String errorMessage, int httpStatus, String requestId, String detail) {
        super("error", totalHeight);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.httpStatus = httpStatus;
        this.requestId = requestId;
        this.detail = detail;
    }

    /**
     * Returns false when there is no request id, for statuses 401, 408, 425 and 429, and for the
     * listed auth and subscriber codes. Otherwise it is true for any other 4xx, or for status 0
     * with one of the receipt codes. Example: a 404 with a request id is terminal, a 503 is not,
     * and status 0 with RECEIPT_OUT_OF_ORDER is.
     */
    public final boolean isTerminal() {
        int status;
        if (this.requestId.isEmpty()) {
            return false;
        }
        status = this.httpStatus;
        return status != 401
                && status != 408
                && status != 425
                && status != 429
                && !("AUTHENTICATION_EXPIRED".equals(errorCode)
                || "AUTHENTICATION_REQUIRED".equals(errorCode)
                || "ACTIVATION_BARRIER_CLOSED".equals(errorCode)
                || "OUTPUT_SUBSCRIBER_BUSY".equals(errorCode)
                || "OUTPUT_SUBSCRIBER_UNAVAILABLE".equals(errorCode)
                || "SUBSCRIBER_NOT_READY".equals(errorCode)
                || "STALE_SUBSCRIBER".equals(errorCode))
                && ((status >= 400
                && status < 500) || (status == 0
                && ("RECEIPT_ID_CONFLICT".equals(errorCode)
                || "LIVE_SCRIPT_ATTEMPT_RECEIPT_REQUIRED".equals(errorCode)
                || "RECEIPT_TERMINAL_CONFLICT".equals(errorCode)
                || "RECEIPT_OUT_OF_ORDER".equals(errorCode))));
    }
}
