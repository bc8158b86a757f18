/*
 * Runnable on the assistant service's playback path. The constructor's argument order picks the
 * mode: (track, player) builds the resume task, and (player, track) builds the listener-attaching
 * task. The resume task passes a listener-attaching instance into resumePlayer, so completion and
 * error listeners are wired through this same class.
 */
package app.live;

import android.media.MediaPlayer;
import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

/** 模式 0：获取音频焦点后恢复播放；其他：为播放器挂上完成与出错监听。 */
public final class PlaybackTask2 implements Runnable {
    public final int mode;
    public final AssistantForegroundService service;
    public final AudioTrackInfo track;
    public final MediaPlayer player;

    public PlaybackTask2(AssistantForegroundService service, AudioTrackInfo track, MediaPlayer player) {
        this.mode = 0;
        this.service = service;
        this.track = track;
        this.player = player;
    }

    public PlaybackTask2(AssistantForegroundService service, MediaPlayer player, AudioTrackInfo track) {
        this.mode = 1;
        this.service = service;
        this.player = player;
        this.track = track;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AssistantForegroundService service = this.service;
                AudioTrackInfo track = this.track;
                MediaPlayer player = this.player;
                long[] durations = AssistantForegroundService.DURATIONS;
                // When focus is refused, the failure is reported with the reason
                // audio_focus_denied and resumePlayer is never called.
                if (!service.requestAudioFocus(track, player)) {
                    service.reportPlaybackFailure(track, 2131887872, "audio_focus_denied");
                } else {
                    try {
                        int result = service.resumePlayer(track, player, false, new PlaybackTask2(service, player, track));
                        LiveSlot2 liveSlot2 = track.slot;
                        // Only result 1 counts as resumed. Result 3 resets the audio queue and
                        // expires the track, and any other value only resets the queue.
                        if (result == 3) {
                            service.audioQueue.reset();
                            service.expirePlayback(track, "expired_before_resume");
                        } else if (result != 1) {
                            service.audioQueue.reset();
                        } else {
                            service.markResumed(track, player);
                            // The follow-up task runs on the executor. The notification is then
                            // built from the slot's stream, room and account ids.
                            service.executor.execute(new AssistantServiceTask(service, track, 0));
                            Log.i("AiLiveAssistant", "Playback resumed.");
                            service.postNotification(service.buildStatusNotification(service.getString(2131887939), AssistantForegroundService.formatSource(liveSlot2.streamId, liveSlot2.roomId), liveSlot2.accountId, service.playbackSubtitle()), false);
                        }
                    } catch (IllegalStateException e) {
                        service.executor.execute(new ServiceErrorReporter(service, track, e, 0));
                    }
                }
                break;
            }
            default: {
                AssistantForegroundService service = this.service;
                MediaPlayer player = this.player;
                AudioTrackInfo track = this.track;
                long[] durations = AssistantForegroundService.DURATIONS;
                // Both listeners are bound to this track, so completion and error callbacks know
                // which track ended or failed.
                player.setOnCompletionListener(new PlaybackCompletionListener(service, 0, track));
                player.setOnErrorListener(new PlayerErrorListener(service, 0, track));
                break;
            }
        }
    }
}
