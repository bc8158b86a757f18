package app.live;

import java.util.ArrayList;
import java.util.List;

/** The receipts a run has collected, by play id (ActivityHelper.canCarryOver, buildCarryOverSnapshot). */
public final class ReceiptLedger {
    public final ArrayList<Receipt> entries = new ArrayList<>();

    public synchronized boolean hasReceipt(String playId) {
        for (Receipt receipt : entries) {
            if (receipt.playId.equals(playId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<Receipt> receipts() {
        return new ArrayList<>(entries);
    }

    /** The receipt's run id, or the fallback when it has none. */
    public static String runIdOf(Receipt receipt, String fallback) {
        String runId = receipt.runId == null ? "" : receipt.runId.trim();
        return runId.isEmpty() ? fallback : runId;
    }
}
