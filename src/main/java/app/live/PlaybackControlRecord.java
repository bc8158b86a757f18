/*
 * An event record tagged "playback_control" that passes its playback figures to LiveEventRecord
 * and adds which control was used.
 */
package app.live;

public final class PlaybackControlRecord extends LiveEventRecord {
    public final String controlType;

    public PlaybackControlRecord(int playedMs, long openSec, long durationMs, long pausedMs, long videoPositionMs, String playState, String video, String controlType, String source) {
        super(playedMs, openSec, durationMs, pausedMs, videoPositionMs, "playback_control", playState, video, source);
        this.controlType = controlType;
    }
}
