/*
 * Handles a MediaPlayer that has finished preparing one queued audio item. It first records the
 * player's reported duration in the service's shared playback ledger, then asks the service for
 * audio focus and starts playback. The code returned by startPlayback chooses the next step:
 * expired items are skipped, other non-success codes tear the player down, and success updates the
 * notification and queues a follow-up task. A start failure is passed to the service executor as
 * an error report instead of being thrown back to the media framework.
 */
package app.live;

import android.media.MediaPlayer;
import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final AssistantForegroundService service;
    public final AudioTrackInfo item;
    public final FileCacheEntry queue;

    public AudioPreparedListener(final AssistantForegroundService service, final AudioTrackInfo item, final FileCacheEntry queue) {
        this.service = service;
        this.item = item;
        this.queue = queue;
    }

    @Override
    public final void onPrepared(final MediaPlayer mediaPlayer) {
        final AssistantForegroundService service = this.service;
        final AudioTrackInfo item = this.item;
        final FileCacheEntry queue = this.queue;
        final long[] timings = AssistantForegroundService.TIMINGS;
        final LiveSlot2 slot = item.slot;
        // The duration step is skipped when there is no slot, no player or no ledger, but focus
        // and start still run below.
        if (slot != null && mediaPlayer != null && service.playbackStore != null) {
            try {
                // getDuration can throw IllegalStateException if the player is in a bad state; the
                // empty catch swallows it so playback is still attempted.
                final int duration = mediaPlayer.getDuration();
                if (duration > 0 && slot.hasMessage()) {
                    final GaplessLedger store = service.playbackStore;
                    final String message = slot.message;
                    final long durationMillis = duration;
                    // Locking the ledger makes find and update one step for any other code that
                    // also synchronizes on the store.
                    synchronized (store) {
                        final PlaybackRecord record = store.find(message);
                        if (record != null && durationMillis > 0L) {
                            // Math.max keeps the longest duration seen, so a later report of 4000
                            // ms never shrinks a stored 5200 ms.
                            record.decodedDurationMs = Math.max(record.decodedDurationMs, durationMillis);
                            store.update(record);
                        }
                    }
                }
            } catch (IllegalStateException ex) {
            }
        }
        // Without focus, the item is released and a failure is reported with the reason
        // "audio_focus_denied", and playback never starts.
        if (!service.requestAudioFocus(item, mediaPlayer)) {
            service.releaseItem(item);
            service.reportFailure(item, 2131887872, "audio_focus_denied");
        } else {
            final int result;
            try {
                result = service.startPlayback(item, mediaPlayer, true, null);
            } catch (IllegalStateException ex) {
                // The exception goes to the executor as an error report, and the method returns
                // without cancelling the prepare timeout.
                service.executor.execute(new ServiceErrorReporter(service, item, ex, 1));
                return;
            }
            // Code 3 is handled as an item that expired before it could start: the timeout is
            // cancelled and the item skipped.
            if (result == 3) {
                service.prepareTimeout.cancel();
                service.skipItem(item, "expired_before_start");
            } else if (result != 1) {
                service.prepareTimeout.cancel();
                // If the failed player is the service's active one, releasePlayer cleans it up;
                // otherwise this stray player is released here and its cached file deleted.
                if (service.mediaPlayer == mediaPlayer) {
                    service.releasePlayer();
                } else {
                    try {
                        mediaPlayer.release();
                    } catch (IllegalStateException ex) {
                    }
                    queue.deleteFile();
                }
            } else {
                service.onPlaybackStarted(item, mediaPlayer);
                Log.i("AiLiveAssistant", "Playback started.");
                final String title = service.getString(2131887939);
                final LiveSlot2 current = item.slot;
                service.updateNotification(service.buildStatusText(title, AssistantForegroundService.formatSource(current.streamId, current.roomId), item.slot.accountId, service.statusSuffix()), false);
                // Queues follow-up task type 2 for the started item on the service executor.
                service.executor.execute(new AssistantServiceTask(service, item, 2));
            }
        }
    }
}
