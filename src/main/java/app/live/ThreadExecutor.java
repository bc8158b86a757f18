/*
 * Executor that picks a thread from its kind. Kind 0 forwards to the foreground service's work
 * executor; any other kind runs on the BroadcastConfigActivity's UI thread. The context must be
 * the type the kind expects, or the cast fails.
 */
package app.live;

import android.content.ContextWrapper;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.BroadcastConfigActivity;

import java.util.concurrent.Executor;

public final class ThreadExecutor implements Executor {

    public final ContextWrapper context;

    public final int kind;

    public ThreadExecutor(ContextWrapper weixinLiveActivity, int i) {
        this.kind = i;
        this.context = weixinLiveActivity;
    }

    @Override
    public void execute(Runnable runnable) {
        switch (kind) {
            default:
                ((BroadcastConfigActivity) context).runOnUiThread(runnable);
                return;
            case 0:
                Executor executor = (((AssistantForegroundService) context).workExecutor);
                // Without a work executor the task is dropped silently and never run.
                if (executor == null) {
                    return;
                }
                executor.execute(runnable);
                return;
        }
    }
}
