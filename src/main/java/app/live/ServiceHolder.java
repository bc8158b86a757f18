/*
 * Wraps a reference to the assistant foreground service so it can be passed around as one object.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

public final class ServiceHolder {

    public final AssistantForegroundService service;

    public ServiceHolder(AssistantForegroundService assistantForegroundService) {
        this.service = assistantForegroundService;
    }
}
