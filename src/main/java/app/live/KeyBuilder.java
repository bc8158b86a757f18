package app.live;

/** Builds receipt keys such as "<source>:<playId>:completed". */
public final class KeyBuilder {
    private KeyBuilder() {
    }

    public static String build(StringBuilder prefix, String id, String suffix) {
        return prefix.append(id).append(suffix).toString();
    }

    public static String concat(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }
}
