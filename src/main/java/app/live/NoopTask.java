package app.live;

/** The callback for a lane submit whose outcome needs no follow-up. */
public final class NoopTask implements Runnable {
    @Override
    public final void run() {
    }
}
