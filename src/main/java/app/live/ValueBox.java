package app.live;

/** A value that may be absent: null value means the backend sent none. */
public final class ValueBox {
    public final Object value;

    public ValueBox(Object value) {
        this.value = value;
    }
}
