/*
 * A Runnable that sets flags[0] to false and then runs the callback. The array reference is
 * stored, not copied, so every holder of that array sees the reset.
 */
package app.live;

public final class AiScriptResetTask implements Runnable {
    public final int mode;
    public final boolean[] flags;
    public final DeferredTask callback;
    public AiScriptResetTask(boolean[] flags, DeferredTask callback, int mode) {
        this.mode = mode;
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.mode != 0) {
            this.flags[0] = false;
            this.callback.run();
            return;
        }
        this.flags[0] = false;
        this.callback.run();
    }
}
