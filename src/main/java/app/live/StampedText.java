/*
 * A mutable text value paired with a timestamp in milliseconds.
 */
package app.live;

public final class StampedText {
    public String text;
    public long timestampMillis;
}
