/*
 * Defers one call to AssistantForegroundService.dispatchScriptSlot, passing the captured channel
 * flags, socket, play id, detail and extra. Mode 0 passes false as the last argument and ignores
 * the result. Any other mode passes true and calls handleDispatchFailure when the dispatch returns
 * false.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

public final class ServiceStartTask implements Runnable {
    public final int mode;
    public final AssistantForegroundService service;
    public final int channelFlags;
    public final okhttp3.WebSocket state;
    public final String playId;
    public final String detail;
    public final String extra;

    public ServiceStartTask(AssistantForegroundService assistantForegroundService, int channelFlags, okhttp3.WebSocket scriptSlot, String playId, String detail, String extra, int mode) {
        this.mode = mode;
        this.service = assistantForegroundService;
        this.channelFlags = channelFlags;
        this.state = scriptSlot;
        this.playId = playId;
        this.detail = detail;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                long[] delays = AssistantForegroundService.DELAYS_MS;
                // The boolean result is not checked in this mode, so a failed dispatch leads to no
                // follow-up call.
                this.service.dispatchScriptSlot(this.channelFlags, this.state, this.playId, this.detail, this.extra, false);
                break;
            }
            default: {
                long[] delays = AssistantForegroundService.DELAYS_MS;
                AssistantForegroundService assistantForegroundService = this.service;
                if (!assistantForegroundService.dispatchScriptSlot(this.channelFlags, this.state, this.playId, this.detail, this.extra, true)) {
                    assistantForegroundService.handleDispatchFailure();
                    break;
                }
            }
        }
    }
}
