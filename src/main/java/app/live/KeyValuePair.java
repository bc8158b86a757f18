package app.live;

// Immutable pair of two strings.
public final class KeyValuePair {
    /**
     * No null checks. Either string may be null.
     */
    public final String first;
    public final String second;

    public KeyValuePair(String str, String str2) {
        this.first = str;
        this.second = str2;
    }
}
