/*
 * A status entry tagged "start_status" with an id, carrying a SessionStatus as its detail.
 */
package app.live;

public final class StartStatusEvent extends StatusEntry {

    public final SessionStatus detail;

    public StartStatusEvent(int id, SessionStatus status) {
        super("start_status", id);
        this.detail = status;
    }
}
