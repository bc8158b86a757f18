/*
 * Adapts the foreground service to an IntConsumer: each accepted sequence number is forwarded to
 * service.handleEvent.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.function.IntConsumer;

public final class ForegroundServiceListener implements IntConsumer {
    public final AssistantForegroundService service;

    public ForegroundServiceListener(AssistantForegroundService service) { this.service = service; }

    @Override public final void accept(int seq) {
        long[] timings = AssistantForegroundService.TIMINGS;
        service.handleEvent(seq);
    }
}
