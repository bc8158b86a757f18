/*
 * Packages one playback callback (a MatchRequest payload, a MediaPlayer, an index, and start and
 * end positions) so it can be posted as a Runnable and replayed later into a gapless engine. The
 * constructor stores every argument unchanged, so run uses the values captured when the object was
 * created.
 */
package app.live;

import android.media.MediaPlayer;

public final class PlaybackDispatch implements Runnable {
    public final int kind;
    public final AudioEngine engine;
    public final Object payload;
    public final MediaPlayer player;
    public final int index;
    public final long startPos;
    public final long endPos;

    /**
     * kind is the last parameter, yet it alone decides which engine run calls.
     */
    public PlaybackDispatch(AudioEngine engine, Object payload, MediaPlayer player, int index, long startPos, long endPos, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.payload = payload;
        this.player = player;
        this.index = index;
        this.startPos = startPos;
        this.endPos = endPos;
    }

    @Override
    public final void run() {
        // Kind 0 goes to GaplessPlaybackEngine and every other kind to LegacyGaplessEngine. The
        // engine must match the kind and payload must be a MatchRequest, else ClassCastException.
        switch (kind) {
            case 0:
                ((GaplessPlaybackEngine) this.engine).lateChainLinkedId((MatchRequest) this.payload, this.player, this.index, this.startPos, this.endPos);
                return;
            default:
                ((LegacyGaplessEngine) this.engine).onCompletionCallback((MatchRequest) this.payload, this.player, this.index, this.startPos, this.endPos);
                return;
        }
    }
}
