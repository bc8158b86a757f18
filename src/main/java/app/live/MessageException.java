/*
 * A checked exception whose message is also kept in a public field, readable without getMessage.
 */
package app.live;

public final class MessageException extends Exception {

    public final String message;

    public MessageException(String message) {
        super(message);
        this.message = message;
    }
}
