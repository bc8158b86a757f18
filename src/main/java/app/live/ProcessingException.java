/*
 * Checked exception that carries only a message string.
 */
package app.live;

public final class ProcessingException extends Exception {
    public ProcessingException(String errString) { super(errString); }
}
