package app.live;

import android.media.MediaPlayer;

import app.common.PlayerListener;

/**
 * Mutable per-session state pairing a MediaPlayer with its GaplessTrack. A session starts
 * unprepared, at position 0, with currentIndex at -1 until an index is set.
 */
public final class PlayerSession2 {
    public PlayerListener listener;
    public final MediaPlayer player;
    public final GaplessTrack host;
    public long position = 0;
    public int currentIndex = -1;
    public boolean prepared = false;

    public PlayerSession2(GaplessTrack playbackItem2, MediaPlayer mediaPlayer) {
        this.host = playbackItem2;
        this.player = mediaPlayer;
    }
}
