/*
 * Listens for MediaPlayer errors and casts its two Object fields according to kind. Kind 0 means a
 * service and an AudioTrackInfo, kind 1 a GaplessPlaybackEngine and a GaplessTrack, and any other
 * kind a LegacyGaplessEngine and a GaplessTrack. onError returns true in every case, which tells
 * MediaPlayer the error was handled, so its completion listener is not called.
 */
package app.live;

import android.media.MediaPlayer;

import com.obtaza.ailive.AssistantForegroundService;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {

    public final int kind;
    public final Object first;
    public final Object second;

    public PlayerErrorListener(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (kind) {
            case 0:
                AssistantForegroundService service = (AssistantForegroundService)first;
                AudioTrackInfo info = (AudioTrackInfo)second;
                // The work moves to the service's executor as a ResultRunnable of kind 1, which
                // receives what and extra as its id and argument.
                service.executor.execute(new ResultRunnable(service, info, what, extra, 1));
                break;
            case 1:
                GaplessPlaybackEngine stream = (GaplessPlaybackEngine)first;
                GaplessTrack track = (GaplessTrack)second;
                // Locking the engine makes the released, ownership and phase checks and the drop
                // happen together for other blocks that also synchronize on it. The reason string
                // embeds both codes: what 1 with extra -1004 gives "prepare_error_1_-1004".
                synchronized (stream) {
                    if (!stream.released && stream.ownsTrack(track) && track.phase == 4) {
                        stream.dropCarriage(track, "prepare_error_" + what + "_" + extra);
                    }
                }
                break;
            default:
                LegacyGaplessEngine engine = (LegacyGaplessEngine)first;
                GaplessTrack inputTrack = (GaplessTrack)second;
                synchronized (engine) {
                    // Unlike kind 1, ownership here is identity with the single preparedItem, and
                    // the track must still be in phase 4.
                    if (!engine.released && engine.preparedItem == inputTrack && inputTrack.phase == 4) {
                        engine.failPrepared(inputTrack, "prepare_error_" + what + "_" + extra);
                    }
                }
                break;
        }
        return true;
    }
}
