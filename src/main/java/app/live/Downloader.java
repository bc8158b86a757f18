package app.live;

/**
 * The breath plan between two gapless items: the transition kind (0 first item, 1 same speaker,
 * 2 speaker change), the boundary silence built into the audio, and whether it was measured.
 */
public final class Downloader {
    public final int transition;
    public final boolean speakerChanged;
    public final long boundarySilenceMs;
    public final boolean measuredProfile;

    public Downloader(int transition, boolean speakerChanged, long boundarySilenceMs, boolean measuredProfile) {
        this.transition = transition;
        this.speakerChanged = speakerChanged;
        this.boundarySilenceMs = Math.max(0L, boundarySilenceMs);
        this.measuredProfile = measuredProfile;
    }
}
