/*
 * A status entry tagged "balance_low" holding a trimmed message, with null stored as "".
 */
package app.live;

public final class BalanceLowError extends StatusEntry {
    public final String message;

    public BalanceLowError(String message, int optionCount) {
        super("balance_low", optionCount);
        this.message = message == null ? "" : message.trim();
    }
}
