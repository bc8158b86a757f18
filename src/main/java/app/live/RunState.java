package app.live;

/**
 * What is known about a live-script run: its id and status, whether it was started or queued, and
 * whether this device owns it.
 */
public final class RunState {
    public String runId;
    public String status;
    public boolean started;
    public boolean queued;
    public boolean ownedLocally;
}
