/*
 * StatusEntry subclass that passes its message and integer code straight to the parent.
 */
package app.live;

public final class CodedException extends StatusEntry {
    public CodedException(String message, int code) { super(message, code); }
}
