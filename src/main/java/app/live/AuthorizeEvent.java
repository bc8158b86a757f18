/*
 * An error record tagged "authorize" that carries the numeric code, an elapsed time in
 * milliseconds and a reason text.
 */
package app.live;

public final class AuthorizeEvent extends TypedError {
    public final String reason;

    public final long durationMs;

    public AuthorizeEvent(int code, long durationMs, String reason) {
        super("authorize", code);
        this.reason = reason;
        this.durationMs = durationMs;
    }
}
