/*
 * Immutable record that ties a MediaPlayer to its owner, with an index, start time and duration,
 * all fixed at construction.
 */
package app.live;

import android.media.MediaPlayer;

public final class PlayerSession {
    public final Object owner; public final MediaPlayer player;
    public final int index; public final long startedAt; public final long duration;
    public PlayerSession(Object owner, MediaPlayer player, int index, long startedAt, long duration) {
        this.owner = owner; this.player = player; this.index = index;
        this.startedAt = startedAt; this.duration = duration;
    }
}
