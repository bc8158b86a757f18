/*
 * Runnable that refreshes the AssistantForegroundService held by a PlatformEventRelay. It calls
 * prepareRefresh on the service and then reapplies the service's current state, passing false as
 * the second argument. Mode 1 and every other mode value run the same two steps.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

public final class ForegroundServiceRefresh implements Runnable {
    public final int mode;
    public final PlatformEventRelay owner;

    public ForegroundServiceRefresh(PlatformEventRelay platformEventRelay, int i) {
        this.mode = i;
        this.owner = platformEventRelay;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
            default:
                PlatformEventRelay platformEventRelay = this.owner;
                AssistantForegroundService.prepareRefresh(platformEventRelay.service);
                AssistantForegroundService assistantForegroundService = platformEventRelay.service;
                // currentState is read when the task runs, so the state applied is the one the
                // service holds then, not when the task was posted.
                assistantForegroundService.applyState(assistantForegroundService.currentState, false);
                break;
            case 1:
                PlatformEventRelay platformEventRelay2 = this.owner;
                AssistantForegroundService.prepareRefresh(platformEventRelay2.service);
                AssistantForegroundService assistantForegroundService2 = platformEventRelay2.service;
                assistantForegroundService2.applyState(assistantForegroundService2.currentState, false);
                break;
        }
    }
}
