/*
 * Holds the mutable state of one realtime run: session and run ids, epoch range, current epoch and
 * two acceptance flags. begin checks and installs a new run and resets progress. classifyEpoch
 * then grades incoming epochs against currentEpoch.
 */
package app.live;

public final class RealtimeRunState {
    public long startEpoch;
    public long endEpoch;
    public long currentEpoch;
    public boolean acceptedFirst;
    public boolean acceptedSecond;
    public boolean closed;
    public String sessionId = "";
    public String runId = "";

    public final void begin(String session, String run, long startEpoch, long endEpoch) {
        this.sessionId = requireText(session, "sessionId");
        this.runId = requireText(run, "runId");
        if (startEpoch <= 0L || endEpoch <= 0L) {
            throw new IllegalArgumentException("Realtime epochs must be positive.");
        }
        this.startEpoch = startEpoch;
        this.endEpoch = endEpoch;
        currentEpoch = 0L;
        acceptedFirst = false;
        acceptedSecond = false;
        closed = false;
    }

    public final int classifyEpoch(long epoch, boolean close) {
        // Codes: 5 for non-positive epochs, 3 for older ones, 4 for ones that skip ahead, and 2
        // for a repeat of the current epoch whose flag is set. The flag is acceptedFirst when
        // close is true. Everything else gives 1. After begin, epoch 1 gives 1 and epoch 2 gives
        // 4.
        if (epoch <= 0L) {
            return 5;
        }
        if (epoch < currentEpoch) {
            return 3;
        }
        if (epoch > currentEpoch + 1) {
            return 4;
        }
        return epoch == currentEpoch && (close ? acceptedFirst : acceptedSecond) ? 2 : 1;
    }

    public static String requireText(String source, String fieldName) {
        String value = source == null ? "" : source.trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " is required.");
        }
        return value;
    }
}
