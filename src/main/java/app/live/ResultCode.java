/*
 * Immutable pair of an integer code and a message; the constructor takes the message first.
 */
package app.live;

public final class ResultCode {
    public final int code;
    public final String message;

    public ResultCode(String message, int code) {
        this.code = code;
        this.message = message;
    }
}
