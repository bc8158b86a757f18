package app.live;

/**
 * One measured handover from an item to the next: the planned transition, the boundary silence of
 * the plan and the gap beyond it (the underrun), all in ms.
 */
public final class HandoverTransition {
    public final long gapMs;
    public final int transition;
    public final long boundarySilenceMs;
    public final long underrunExcessMs;

    public HandoverTransition(long gapMs, Downloader plan, int fallbackTransition) {
        this.gapMs = Math.max(0L, gapMs);
        this.transition = plan == null ? fallbackTransition : plan.transition;
        this.boundarySilenceMs = plan == null ? 0L : plan.boundarySilenceMs;
        // No breath is designed in, so all of the gap beyond the built-in silence is underrun.
        this.underrunExcessMs = Math.max(0L, this.gapMs - this.boundarySilenceMs);
    }
}
