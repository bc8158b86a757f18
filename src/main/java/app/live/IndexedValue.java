/*
 * Immutable pair of an int code and an untyped payload.
 */
package app.live;

public final class IndexedValue {

    public final int code;

    public final Object payload;

    public IndexedValue(int i, Object obj) {
        this.code = i;
        this.payload = obj;
    }
}
