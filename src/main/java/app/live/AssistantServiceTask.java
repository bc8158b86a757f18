/*
 * Carries one AudioTrackInfo to an AssistantForegroundService and performs an action chosen by
 * kind. Kind 1 handles a playback completion. Every other kind, including 0, marks the item's
 * session STARTED with 0 and an empty string.
 */
package app.live;

import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

public final class AssistantServiceTask implements Runnable {
    public final int kind;
    public final AssistantForegroundService service;
    public final AudioTrackInfo item;

    public AssistantServiceTask(AssistantForegroundService assistantForegroundService, AudioTrackInfo audioTrackInfo, int i) {
        this.kind = i;
        this.service = assistantForegroundService;
        this.item = audioTrackInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        AudioTrackInfo audioTrackInfo = this.item;
        switch (i) {
            case 0:
                AssistantForegroundService foregroundService = this.service;
                foregroundService.updateState(audioTrackInfo.sessionKey, JobState.STARTED, 0L, "");
                break;
            case 1:
                AssistantForegroundService foregroundService2 = this.service;
                // A completion is acted on only if the service still reports this item as the
                // current playback. A callback for a track that is no longer current is ignored.
                if (foregroundService2.isCurrentPlayback(audioTrackInfo)) {
                    Log.i("AiLiveAssistant", "Playback completed.");
                    foregroundService2.finishPlayback(audioTrackInfo.playId, null, false);
                    break;
                }
                break;
            default:
                AssistantForegroundService foregroundService3 = this.service;
                foregroundService3.updateState(audioTrackInfo.sessionKey, JobState.STARTED, 0L, "");
                break;
        }
    }
}
