/*
 * Runnable that, when run, calls applyState on the captured service with the captured flag; the
 * kind value picks a branch, but both branches make the same call.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

// Passes the flag to the service's applyState; both kinds do the same.
public final class BooleanCallTask implements Runnable {
    public final AssistantForegroundService service;
    public final boolean flag;
    public final int kind;

    public BooleanCallTask(AssistantForegroundService service, boolean flag, int kind) {
        this.kind = kind;
        this.service = service;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Any kind other than 0 falls to the default branch, so no kind value is rejected.
        switch (kind) {
            case 0: {
                long[] timings = AssistantForegroundService.TIMINGS;
                service.applyState(flag);
                return;
            }
            default: {
                long[] timings = AssistantForegroundService.TIMINGS;
                service.applyState(flag);
                return;
            }
        }
    }
}
