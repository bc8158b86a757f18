package app.live;

/**
 * One sample of the sound output: the state just observed, the state committed after it held for
 * 3 s, and whether this sample committed a change.
 */
public final class AudioSample {
    public final int observed;
    public final int state;
    public final boolean changed;

    public AudioSample(int observed, int state, boolean changed) {
        this.observed = observed;
        this.state = state;
        this.changed = changed;
    }
}
