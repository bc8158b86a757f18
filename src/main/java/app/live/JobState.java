/*
 * Job lifecycle states, each with a text label, an ordering rank and a terminal flag; all five
 * terminal states share rank 4, so rank alone cannot distinguish them.
 */
package app.live;

public enum JobState {
    QUEUED("queued", 1, false),
    STARTED("started", 2, false),
    INTERRUPTED("interrupted", 3, false),
    COMPLETED("completed", 4, true),
    SKIPPED("skipped", 4, true),
    CANCELLED("cancelled", 4, true),
    EXPIRED("expired", 4, true),
    FAILED("failed", 4, true);

    public final String label;
    public final int rank;
    public final boolean terminal;

    JobState(String label, int rank, boolean terminal) {
        this.label = label;
        this.rank = rank;
        this.terminal = terminal;
    }
}
