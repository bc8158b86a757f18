/*
 * Logs that a completed playback frame was suppressed because another terminal state won, tagging
 * the entry with the engine's token. Variant 0 uses the tag GaplessPlaybackEngine, and any other
 * value the legacy tag.
 */
package app.live;

public final class SuppressedFrameLogger implements Runnable {
    public final int variant;
    public final GaplessTrack engine;

    public SuppressedFrameLogger(GaplessTrack engine, int variant) {
        this.variant = variant;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0: {
                StringBuilder builder = new StringBuilder("Suppressing completed frame because another terminal state won: ");
                String token = this.engine.token;
                // The message text, token and tag are passed separately to ListUtils.logWithId.
                ListUtils.logWithId(builder, token, "GaplessPlaybackEngine");
                return;
            }
            default: {
                StringBuilder builder = new StringBuilder("Suppressing completed frame because another terminal state won: ");
                String token = this.engine.token;
                ListUtils.logWithId(builder, token, "LegacyGaplessPlaybackEngine");
            }
        }
    }
}
