package app.live;

/**
 * One running probe (the period of PlaybackAttemptLedger's probe role): its owner, the handler
 * that holds its timeout, and whether it has a result and has finished.
 */
public final class ProbeSession {
    public final Object owner;
    public final Object handler;
    public final Object timeout;
    public boolean resolved;
    public boolean finished;

    public ProbeSession(ProbeOwner owner, android.os.Handler handler, TimeoutTask timeout) {
        this.owner = owner;
        this.handler = handler;
        this.timeout = timeout;
    }

    public void finish() {
        finished = true;
    }
}
