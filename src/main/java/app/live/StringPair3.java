/*
 * Immutable pair of strings; null inputs become empty strings, so neither field is ever null.
 */
package app.live;

public final class StringPair3 {
    public final String first;
    public final String second;

    public StringPair3(String first, String second) {
        this.first = first == null ? "" : first;
        this.second = second == null ? "" : second;
    }
}
