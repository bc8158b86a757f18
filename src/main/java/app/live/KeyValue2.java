/*
 * Immutable pair of strings; both are stored as given, so either may be null.
 */
package app.live;

public final class KeyValue2 {
    public final String key;
    public final String value;

    public KeyValue2(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
