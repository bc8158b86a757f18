package app.live;

/** The realtime frame "balance_restored": the live-duration balance is usable again. */
public final class BalanceRestoredEvent extends StatusEntry {
    public BalanceRestoredEvent(String label, int schemaVersion) {
        super(label, schemaVersion);
    }
}
