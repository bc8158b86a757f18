package app.live;

/**
 * One side (host or assistant) of a live slot pairing (LiveHelpers.summarizePairing): the account
 * it belongs to, its live time, and whether it is ready.
 */
public final class DeviceSlot {
    public final String accountId;
    public final DurationPair duration;
    public final boolean ready;

    public DeviceSlot(String accountId, DurationPair duration, boolean ready) {
        this.accountId = accountId;
        this.duration = duration;
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
