/*
 * Abstract base that holds a numeric code and a label; isTypeTwo is true only when the code equals
 * 2.
 */
package app.live;

public abstract class TypedError {
    public final int code;
    public final String label;

    public TypedError(String label, int code) {
        this.code = code;
        this.label = label;
    }

    public final boolean isTypeTwo() {
        return this.code == 2;
    }
}
