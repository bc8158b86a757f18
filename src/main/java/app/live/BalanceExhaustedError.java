/*
 * A status entry tagged "balance_exhausted" that also carries the UsageLimits describing the
 * exhausted balance.
 */
package app.live;

public final class BalanceExhaustedError extends StatusEntry {
    public final UsageLimits info;

    public BalanceExhaustedError(int optionCount, UsageLimits info) {
        super("balance_exhausted", optionCount);
        this.info = info;
    }

    public final UsageLimits getInfo() {
        return this.info;
    }
}
