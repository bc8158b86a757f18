/*
 * Runs one GaplessPlaybackEngine step on whatever thread executes it, chosen by mode. Mode 0 calls
 * processPending directly, mode 1 calls it while holding the engine's monitor, and any other mode
 * calls processDeferred.
 */
package app.live;

public final class LifecycleTask implements Runnable {
    public final int mode;
    public final GaplessPlaybackEngine target;

    public LifecycleTask(GaplessPlaybackEngine engine, int type) {
        this.mode = type;
        this.target = engine;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                this.target.processDeferred();
                break;
            }
            case 1: {
                GaplessPlaybackEngine engine = this.target;
                synchronized (engine) {
                    engine.processPending();
                    break;
                }
            }
            case 0: {
                this.target.processPending();
            }
        }
    }
}
