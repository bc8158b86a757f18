package app.live;

import android.media.MediaPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback engine contract. Only onEvent has a default, so implementations must supply every other
 * method.
 */
public interface AudioEngine {
    int getState();

    void setMuted(boolean muted);

    JSONObject postRequest(String path, String token, String payload) throws JSONException;

    void recordPlayback(String id, String state, long playedMs, long durationMs);

    void release();

    String getCurrentId();

    void seekTo(long positionMs);

    long getDuration();

    boolean isReady();

    boolean startWith(AssistantAudioPayload payload, String source);

    void setSource(String source);

    void pausePlayback();

    void resumePlayback();

    GaplessTrack getOutput();

    GaplessTrack getInput();

    MediaPlayer getMediaPlayer();

    boolean isPlaying();

    boolean isPaused();

    void addObserver(AcceptedResult observer);

    /**
     * No-op by default, so implementations that ignore interaction inserts need not override it.
     */
    default void onEvent(InteractionInsert value) {
    }

    void setCallback(ServiceError callback);

    void setApiClient(LiveSessionClient client);

    void setErrorListener(ClientReadyAck listener);

    void setTrackListener(RevokeError listener);

    void setFilter(AbortedAckMessage filter);

    void setListener(AuthorizeEvent listener);

    int getRetryCount();

    void prepare(PreloadPayload payload, String source);

    void stopPlayback();
}
