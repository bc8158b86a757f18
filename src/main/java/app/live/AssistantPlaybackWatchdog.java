/*
 * Runnable that, in mode 0, watches one track's MediaPlayer for a stalled playback position and
 * stops itself once the service moves on. Each run first checks that the service still holds this
 * watchdog and still plays the same track and player, with nothing paused and audio focus not both
 * ducked and active. It then reads the player position and compares it with the shared
 * PlaybackStallState under that object's lock. The result is one of three actions: post this
 * runnable again after 5 seconds, cancel the watchdog, or fail the track with "playback_stalled"
 * once the position has stayed the same for 60 seconds. Other modes do nothing.
 */
package app.live;

import android.media.MediaPlayer;
import android.os.SystemClock;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.R;

/**
 * 周期确认当前播放器身份；真实播放位置在 60 秒窗口内无进展且无暂停/闪避等不可推进状态时结束身份并交给错误态。
 */
public final class AssistantPlaybackWatchdog implements Runnable {
    /**
     * Only mode 0 is the playback watchdog.
     */
    public final int mode;

    /**
     * Cast to AssistantForegroundService on every use in mode 0; the track, player and session
     * fields are cast to AudioTrackInfo, MediaPlayer and CacheKey the same way.
     */
    public final Object service;

    public final Object track;

    public final Object player;

    public final Object session;

    public AssistantPlaybackWatchdog(Object object, Object object2, Object object3, Object object4, int i) {
        this.mode = i;
        this.service = object;
        this.track = object2;
        this.player = object3;
        this.session = object4;
    }

    @Override
    public final void run() {
        PlaybackStallState state;
        int watchdogState;
        switch (mode) {
            case 0:
                // A watchdog the service has replaced or cleared returns without posting itself
                // again, so that instance's polling loop ends.
                if (((AssistantForegroundService) this.service).playbackWatchdog != this) {
                    return;
                }
                // If the track or player has changed, either pause flag is set, or focus is ducked
                // while active, the watchdog is cancelled at the bottom instead of polled.
                if (((AssistantForegroundService) this.service).isCurrentTrack((AudioTrackInfo) this.track) && ((AssistantForegroundService) this.service).mediaPlayer == (MediaPlayer) this.player && !((AssistantForegroundService) this.service).playbackState.paused && !((AssistantForegroundService) this.service).audioQueue.isPaused() && (((AssistantForegroundService) this.service).audioFocus == null || !((AssistantForegroundService) this.service).audioFocus.ducked || !((AssistantForegroundService) this.service).audioFocus.active)) {
                    try {
                        // watchdogState first holds the raw position and is then reused for the
                        // outcome code: 0 keep polling, 1 already stalled, 2 newly stalled, 3
                        // identity mismatch.
                        watchdogState = ((MediaPlayer) this.player).getCurrentPosition();
                    } catch (IllegalStateException e) {
                        ((AssistantForegroundService) this.service).cancelPlaybackWatchdog();
                        ((AssistantForegroundService) this.service).failPlayback((AudioTrackInfo) this.track, R.string.assistant_error_unknown, "playback_position_unavailable");
                        return;
                    }
                    state = ((AssistantForegroundService) this.service).stallState;

                    // The clock is read before taking the lock, so time spent waiting for the lock
                    // is not counted.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    synchronized (state) {
                        if (state.current == null || !state.current.equals((CacheKey) this.session)) {
                            // The stall state now tracks a different CacheKey, or none at all, so
                            // this watchdog cancels rather than judging someone else's progress.
                            watchdogState = 3;
                        } else if (state.stalled) {
                            // Code 1 is neither 2 nor 3, so an identity already marked stalled
                            // reaches the 5-second repost below.
                            watchdogState = 1;
                        } else {
                            long now = Math.max(0, elapsedRealtime);
                            // Negative positions are clamped to 0, so a -1 reading and a 0 reading
                            // count as the same position.
                            int position = Math.max(0, watchdogState);

                            // Any change of position, including a backward seek, restarts the
                            // 60-second window from now.
                            if (position != state.lastPosition) {
                                state.lastPosition = position;
                                state.lastPositionTime = now;
                                watchdogState = 0;
                            } else if (now - state.lastPositionTime >= 60000L) {
                                state.stalled = true;
                                watchdogState = 2;
                            } else {
                                watchdogState = 0;
                            }
                        }
                    }

                    // The service's reference is cleared before failPlayback is called, so a later
                    // run of this instance would stop at the identity check.
                    if (watchdogState == 2) {
                        ((AssistantForegroundService) this.service).playbackWatchdog = null;
                        ((AssistantForegroundService) this.service).failPlayback((AudioTrackInfo) this.track, R.string.assistant_error_unknown, "playback_stalled");
                        return;
                    }
                    if (watchdogState == 3) {
                        ((AssistantForegroundService) this.service).cancelPlaybackWatchdog();
                        return;
                    }
                    ((AssistantForegroundService) this.service).handler.postDelayed(this, 5000L);
                    return;
                }
                ((AssistantForegroundService) this.service).cancelPlaybackWatchdog();
                return;
        }
    }
}
