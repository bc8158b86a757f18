/*
 * A checked exception that carries a numeric status and two text fields next to the message.
 */
package app.live;

public final class ApiErrorException extends Exception {

    public final int statusCode;
    public final String errorCode;
    public final String errorDetail;

    public ApiErrorException(int statusCode, String errorCode, String message) {
        // The short form has no detail argument, so errorDetail is the empty string.
        this(errorCode, "", statusCode, message);
    }

    public ApiErrorException(String errorCode, String errorDetail, int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
        // Null code or detail is stored as the empty string, so readers never need a null check on
        // these fields.
        this.errorCode = errorCode == null ? "" : errorCode;
        this.errorDetail = errorDetail == null ? "" : errorDetail;
    }
}
