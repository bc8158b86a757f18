package app.live;

/**
 * A realtime frame that carries only a type label and a schema version or status code (acks,
 * status events and errors), as PayloadParser returns them.
 */
public abstract class StatusEntry extends TypedError {
    public StatusEntry(String label, int code) {
        super(label, code);
    }
}
