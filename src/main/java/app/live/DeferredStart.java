package app.live;

public final class DeferredStart implements Runnable {
    public final PlatformEventRelay client;
    public final int generation;
    public final String signature;
    public final long downloadedAt;

    public DeferredStart(PlatformEventRelay client, int generation, String signature, long downloadedAt) {
        this.client = client;
        this.generation = generation;
        this.signature = signature;
        this.downloadedAt = downloadedAt;
    }

    @Override
    public final void run() {
        PlatformEventRelay client = this.client;
        int expectedGeneration = this.generation;
        String expectedSignature = this.signature;
        long downloadedAtMs = this.downloadedAt;
        // Reports the start only if generation equals sessionGeneration, the session is active,
        // not stopping, signature equals sessionId and output is not paused. A null
        // signature throws.
        if (!((expectedGeneration != client.service.sessionGeneration
                || !client.service.isSessionActive()
                || client.service.stopping
                || !expectedSignature.equals(client.service.sessionId)
                || client.service.paused))) {
            client.service.onDownloadLanded(downloadedAtMs);
        }
    }
}
