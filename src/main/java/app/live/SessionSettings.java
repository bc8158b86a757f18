package app.live;

/**
 * The pause profile ("wav-pause-profile/v1") a preload may carry: the measuring window, the
 * shortest silence counted, leading and trailing silence, and the count and percentiles of the
 * pauses inside the audio, all in milliseconds.
 */
public final class SessionSettings {
    public final long windowMs;
    public final long minSilenceMs;
    public final long leadingSilenceMs;
    public final long trailingSilenceMs;
    public final long internalPauseCount;
    public final long internalPauseP50Ms;
    public final long internalPauseP95Ms;
    public final long internalPauseMaxMs;

    public SessionSettings(long windowMs, long minSilenceMs, long leadingSilenceMs, long trailingSilenceMs,
                           long internalPauseCount, long internalPauseP50Ms, long internalPauseP95Ms,
                           long internalPauseMaxMs) {
        this.windowMs = windowMs;
        this.minSilenceMs = minSilenceMs;
        this.leadingSilenceMs = leadingSilenceMs;
        this.trailingSilenceMs = trailingSilenceMs;
        this.internalPauseCount = internalPauseCount;
        this.internalPauseP50Ms = internalPauseP50Ms;
        this.internalPauseP95Ms = internalPauseP95Ms;
        this.internalPauseMaxMs = internalPauseMaxMs;
    }
}
