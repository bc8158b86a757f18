/*
 * Connectivity callback that, each time a network becomes available, queues `AssistantTask` kind
 * 12 on the assistant service's scheduled executor. Nothing is queued when that executor is null
 * or already shut down.
 */
package app.live;

import android.net.ConnectivityManager;
import android.net.Network;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

public final class NetworkAvailabilityCallback
extends ConnectivityManager.NetworkCallback {
    public final AssistantForegroundService service;

    public NetworkAvailabilityCallback(AssistantForegroundService assistantForegroundService) {
        this.service = assistantForegroundService;
    }

    @Override
    public final void onAvailable(Network network) {
        AssistantForegroundService assistantForegroundService = this.service;
        ScheduledExecutorService scheduler = assistantForegroundService.scheduler;
        // The executor can shut down between the `isShutdown` check and `execute`, so the
        // rejection is caught and this availability signal is dropped.
        if (scheduler != null && !scheduler.isShutdown()) {
            try {
                scheduler.execute(new AssistantTask(assistantForegroundService, 12));
            }
            catch (RejectedExecutionException rejectedExecutionException) {
                // executor shut down in the meantime
            }
        }
    }
}
