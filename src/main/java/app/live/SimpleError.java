/*
 * Status entry that passes its text and number unchanged to StatusEntry.
 */
package app.live;

public final class SimpleError extends StatusEntry {

    public SimpleError(String str, int i) {
        super(str, i);
    }
}
