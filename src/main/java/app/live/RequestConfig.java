/*
 * Immutable request description. A null payload becomes the empty JSON object text {}, a null
 * message becomes empty, and the other fields are stored as given.
 */
package app.live;

public final class RequestConfig {
    public final DraftRecoveryStore owner;
    public final String payload;
    public final LiveSlot kind;
    public final String message;
    public final int status, count;
    public final ReadOnlyList source;

    public RequestConfig(String payload, LiveSlot kind, String message, int status, int count, ReadOnlyList source, DraftRecoveryStore owner) {
        this.owner = owner;
        this.payload = payload == null ? "{}" : payload;
        this.kind = kind;
        this.message = message == null ? "" : message;
        this.status = status;
        this.count = count;
        this.source = source;
    }
}
