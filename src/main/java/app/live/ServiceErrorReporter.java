/*
 * Reports a playback failure to the foreground service for a track that hit an
 * IllegalStateException. Both branches take the same steps. If the service still treats the given
 * track as its current playback, it reports the failure for that track's id with a fixed title
 * string and true as the last argument; a track that is no longer current is ignored. The
 * current-playback check runs when run is called, not when the reporter is built, so a failure
 * raised for an older track after playback has moved on is dropped.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

public final class ServiceErrorReporter implements Runnable {
    /**
     * Selects the run branch; 0 takes the first case, and any other value, negatives included,
     * takes the default.
     */
    public final int variant;
    public final AssistantForegroundService service;
    public final AudioTrackInfo state;
    public final IllegalStateException error;

    public ServiceErrorReporter(AssistantForegroundService assistantForegroundService, AudioTrackInfo audioTrackInfo, IllegalStateException illegalStateException, int variant) {
        this.variant = variant;
        this.service = assistantForegroundService;
        this.state = audioTrackInfo;
        this.error = illegalStateException;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                AssistantForegroundService assistantForegroundService = this.service;
                AudioTrackInfo audioTrackInfo = this.state;
                IllegalStateException illegalStateException = this.error;
                long[] retryDelays = AssistantForegroundService.RETRY_DELAYS;
                if (assistantForegroundService.isCurrentPlayback(audioTrackInfo)) {
                    int trackId = audioTrackInfo.id;
                    String title = assistantForegroundService.getString(2131887871);
                    illegalStateException.getMessage();
                    assistantForegroundService.getString(2131887865, assistantForegroundService.getString(2131887895));
                    assistantForegroundService.reportPlaybackFailure(trackId, title, true);
                    return;
                }
                return;
            default:
                AssistantForegroundService assistantForegroundService2 = this.service;
                AudioTrackInfo audioTrackInfo2 = this.state;
                IllegalStateException illegalStateException2 = this.error;
                long[] retryDelays2 = AssistantForegroundService.RETRY_DELAYS;
                if (assistantForegroundService2.isCurrentPlayback(audioTrackInfo2)) {
                    int trackId2 = audioTrackInfo2.id;
                    String title2 = assistantForegroundService2.getString(2131887871);
                    illegalStateException2.getMessage();
                    assistantForegroundService2.getString(2131887865, assistantForegroundService2.getString(2131887895));
                    assistantForegroundService2.reportPlaybackFailure(trackId2, title2, true);
                    return;
                }
                return;
        }
    }
}
