package app.live;

/**
 * One go-live attempt of the assistant service: the backend base URL, the session id and the
 * epoch and generation it was started under. Cancelling it makes its pending tasks stop.
 */
public final class ServiceSession {
    public final String channelId;
    public final String sessionId;
    public final long epoch;
    public final int generation;
    public final int id;
    public volatile boolean cancelled;
    public volatile boolean ended;

    public ServiceSession(String channelId, String sessionId, long epoch, int generation) {
        this.channelId = channelId;
        this.sessionId = sessionId;
        this.epoch = epoch;
        this.generation = generation;
        this.id = generation;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isEnded() {
        return ended || cancelled;
    }

    public boolean isClosed() {
        return isEnded();
    }
}
