package app.live;

/**
 * What the runtime notification shows: the status name, whether output is paused, whether the
 * resume action is offered, whether the session is starting, an end text with its id, and the
 * label of the control button.
 */
public final class AssistantState {
    public final String status;
    public final boolean paused;
    public final boolean enabled;
    public final boolean start;
    public final String end;
    public final String endId;
    public final String owner;

    public AssistantState(String status, boolean paused, boolean enabled, boolean start, String end, String endId, String owner) {
        this.status = status == null ? "" : status;
        this.paused = paused;
        this.enabled = enabled;
        this.start = start;
        this.end = end == null ? "" : end;
        this.endId = endId == null ? "" : endId;
        this.owner = owner == null ? "" : owner;
    }
}
