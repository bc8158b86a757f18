package app.live;

/**
 * A labelled count taken at one moment.
 */
public final class StatSample {
    public final String label;
    public final long count;

    public StatSample(String label, long count) {
        this.label = label;
        this.count = count;
    }
}
