/*
 * Delivers one finished stats request result to LiveStatusFragment and redraws it. Results whose
 * sequence number no longer matches the fragment's latest request are dropped.
 */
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
        if (this.generation != playbackController.statsRequestSeq) {
            return;
        }
        // enabled is stored as the failure flag and active as the network-error flag.
        playbackController.statsFailed = this.enabled;
        playbackController.statsNetworkError = this.active;
        // On failure the previous duration, loaded state and update time are kept; only a success
        // replaces them and stamps the current time.
        if (!this.enabled) {
            playbackController.statsDuration = this.timestamp;
            playbackController.statsLoaded = true;
            playbackController.statsUpdatedAt = System.currentTimeMillis();
        }
        // Redraws after both success and failure, so error flags show up as well.
        playbackController.renderUi();
    }
}
