package app.live;

/** What the runtime status shows besides the session state: the remaining live balance. */
public final class ServiceState {
    public int balance = -1;
}
