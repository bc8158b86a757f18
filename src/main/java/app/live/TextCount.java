/*
 * Holds a text with a position and length; null text becomes empty, a negative length becomes 0,
 * and position is kept as given.
 */
package app.live;

public final class TextCount {
    public final String text;
    public final int position;
    public final int length;

    public TextCount(int position, int length, String text) {
        this.text = text == null ? "" : text;
        this.position = position;
        this.length = Math.max(0, length);
    }
}
