/*
 * An immutable value key over a code, a timestamp and a text. The text is normalized on
 * construction so that equals and hashCode work on the same three fields.
 */
package app.live;

import java.util.Objects;

public final class CacheKey {
    public final int code;
    public final long timestamp;
    public final String text;

    public CacheKey(int code, long timestamp, String text) {
        this.code = code;
        this.timestamp = timestamp;
        // Null becomes empty and the text is trimmed, so keys built from " a " and "a" are equal
        // and hash alike.
        this.text = text == null ? "" : text.trim();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof CacheKey)) { return false; }
        CacheKey other = (CacheKey) obj;
        if (this.code != other.code) { return false; }
        if (this.timestamp != other.timestamp) { return false; }
        return this.text.equals(other.text);
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the fields equals compares, which keeps the equals/hashCode contract.
        Object[] values = new Object[3];
        values[0] = Integer.valueOf(this.code);
        values[1] = Long.valueOf(this.timestamp);
        values[2] = this.text;
        return Objects.hash(values);
    }
}
