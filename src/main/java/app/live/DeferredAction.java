/*
 * Runs a deferred release of a WeixinLiveLoader. Code 0 acts only while the loader is neither
 * released nor loaded, and then also clears the owning BroadcastConfigActivity's loader reference
 * and running flag and refreshes its state. Any other code just releases the loader.
 */
package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

public final class DeferredAction implements Runnable {
    public final int code;
    public final WeixinLiveLoader holder;

    public DeferredAction(WeixinLiveLoader weixinDebugger, int i) {
        this.code = i;
        this.holder = weixinDebugger;
    }

    public final void run() {
        switch (code) {
            case 0: {
                WeixinLiveLoader loader = this.holder;
                if (!loader.released && !loader.loaded) {
                    loader.release();
                    // The loader's callback must be a BroadcastCallbacks for this cast to hold.
                    BroadcastConfigActivity restartableNet = ((BroadcastCallbacks) loader.callback).activity;
                    restartableNet.currentLoader = null;
                    restartableNet.loaderRunning = false;
                    restartableNet.refreshLoaderState();
                }
                break;
            }
            default: {
                this.holder.release();
            }
        }
    }
}
