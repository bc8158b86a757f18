/*
 * Checked exception that carries only a message.
 */
package app.live;

public final class ValidationException extends Exception {

    public ValidationException(String str) {
        super(str);
    }
}
