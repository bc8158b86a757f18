package app.live;

public final class DelayedStateUpdate implements Runnable {
    public final LiveStatusFragment owner;
    public final int generation;
    public final boolean enabled;
    public final boolean active;
    public final long timestamp;

    public DelayedStateUpdate(LiveStatusFragment owner, int generation, boolean enabled, boolean active, long timestamp) {
        this.owner = owner;
        this.generation = generation;
        this.enabled = enabled;
        this.active = active;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        LiveStatusFragment playbackController = this.owner;
        // 只处理仍属于当前请求的结果
        if (this.generation != playbackController.slotRequestCount) {
            return;
        }
        playbackController.voiceCatalogLoaded = this.enabled;
        playbackController.queueBusy = this.active;
        // When not enabled, the session starts with the given value and the current wall-clock
        // time.
        if (!this.enabled) {
            playbackController.sessionRevenue = this.timestamp;
            playbackController.sessionActive = true;
            playbackController.sessionStartMillis = System.currentTimeMillis();
        }
        playbackController.renderUi();
    }
}
