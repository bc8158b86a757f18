package app.live;

public final class DeferredStart implements Runnable {
    public final LiveSessionBroadcastClient client;
    public final int generation;
    public final String signature;
    public final long downloadedAt;

    public DeferredStart(LiveSessionBroadcastClient client, int generation, String signature, long downloadedAt) {
        this.client = client;
        this.generation = generation;
        this.signature = signature;
        this.downloadedAt = downloadedAt;
    }

    @Override
    public final void run() {
        LiveSessionBroadcastClient client = this.client;
        int expectedGeneration = this.generation;
        String expectedSignature = this.signature;
        long downloadedAtMs = this.downloadedAt;
        // Reports the download only if generation equals pendingDecision, remainingMs() holds, the
        // late chain is unarmed, signature equals lateChainFallback and leadMs is false. A null
        // signature throws.
        if (!((expectedGeneration != client.service.pendingDecision
                || !client.service.remainingMs()
                || client.service.isLateChainArmed
                || !expectedSignature.equals(client.service.lateChainFallback)
                || client.service.leadMs))) {
            client.service.onDownloadLanded(downloadedAtMs);
        }
    }
}
