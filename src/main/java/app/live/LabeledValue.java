/*
 * Immutable pair of a text label and a double value.
 */
package app.live;

public final class LabeledValue {

    public final String label;

    public final double value;

    public LabeledValue(String str, double d) {
        this.label = str;
        this.value = d;
    }
}
