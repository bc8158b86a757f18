package app.live;

/**
 * Runs on the service's main handler for the comment relay. Kind 1 follows a WeChat Channels
 * capture status: the overlay is refreshed so that it shows the new state.
 */
public final class RelayUiTask implements Runnable {
    public final PlatformEventRelay relay;
    public final int kind;

    public RelayUiTask(PlatformEventRelay relay, int kind) {
        this.relay = relay;
        this.kind = kind;
    }

    @Override
    public void run() {
        relay.service.scheduleOverlayRefresh();
    }
}
