package app.live;

/**
 * A live start that is under way for one owner, device and script, made under one runtime
 * generation (RuntimeStore.version). While it is pending, a start check for the same keys and
 * generation lets the start through.
 */
public final class PendingStartRequest {
    public final String ownerKey;
    public final String deviceKey;
    public final String runKey;
    public final long generation;

    public PendingStartRequest(String owner, String device, String run, long generation) {
        this.ownerKey = normalizeOwner(owner);
        this.deviceKey = device == null ? "" : device.trim();
        this.runKey = run == null ? "" : run.trim();
        this.generation = generation;
    }

    /**
     * A null owner gives ""; any other is trimmed.
     */
    public static String normalizeOwner(String owner) {
        return owner == null ? "" : owner.trim();
    }
}
