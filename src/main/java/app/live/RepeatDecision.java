package app.live;

/**
 * What RepeatLimiter.update decided: a run of identical updates started, a repeat is due for
 * reporting, or the run ended. NONE is none of these.
 */
public final class RepeatDecision {
    public static final RepeatDecision NONE = new RepeatDecision(false, false, false);

    public final boolean started;
    public final boolean due;
    public final boolean ended;

    public RepeatDecision(boolean started, boolean due, boolean ended) {
        this.started = started;
        this.due = due;
        this.ended = ended;
    }
}
