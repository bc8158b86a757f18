/*
 * Callable with three modes. Kind 0 persists a GaplessLedger once and returns the result of
 * persistNow. Kind 1 runs a flush loop on a GaplessPlaybackEngine, and any other kind does the
 * same on a LegacyGaplessEngine. Each loop flushes state every 3 seconds until the engine is
 * released or the thread is interrupted, then returns null.
 */
package app.live;

import java.util.concurrent.Callable;

public final class PollingCallable implements Callable {
    public final int kind;
    public final Object target;

    public PollingCallable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.kind) {
            case 0:
                return ((GaplessLedger) this.target).persistNow();
            case 1:
                GaplessPlaybackEngine gaplessSession = (GaplessPlaybackEngine) this.target;
                // released is checked before each sleep, not after it. A release that happens
                // during the sleep is therefore seen only after one more flushState call.
                while (!gaplessSession.released && !java.lang.Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(3000L);
                        gaplessSession.flushState();
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag lets the executor or caller observe the
                        // interruption after the loop breaks out.
                        java.lang.Thread.currentThread().interrupt();
                        break;
                    }
                }
                return null;
            default:
                LegacyGaplessEngine legacyGaplessEngine = (LegacyGaplessEngine) this.target;
                while (!legacyGaplessEngine.released && !java.lang.Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(3000L);
                        legacyGaplessEngine.flushState();
                    } catch (InterruptedException e) {
                        java.lang.Thread.currentThread().interrupt();
                        break;
                    }
                }
                return null;
        }
    }
}
