/*
 * Runs a LegacyGaplessEngine scheduling step, chosen by kind.
 */
package app.live;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final LegacyGaplessEngine owner;

    public CallbackTask(LegacyGaplessEngine owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Kind 0 schedules while holding the engine's monitor, and kind 1 schedules without it.
        // Any other kind only posts a kind 0 task to playerHandler, so the locked step runs on the
        // player thread.
        switch (this.kind) {
            case 0:
                LegacyGaplessEngine engine = this.owner;
                synchronized (engine) {
                    engine.schedulePlayback();
                }
                return;
            case 1:
                this.owner.schedulePlayback();
                return;
            default:
                LegacyGaplessEngine engine2 = this.owner;
                // 投递到播放线程，在那里加锁排程。
                engine2.playerHandler.post(new CallbackTask(engine2, 0));
                return;
        }
    }
}
