/*
 * Contract for an audio playback engine driven by the rest of the program. It reports state and
 * queue size, plays, pauses, seeks and releases, and exposes the current and prepared tracks and
 * player. It also receives session scope and server messages through its setters and on-methods.
 */
package app.live;

import android.media.MediaPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public interface AudioEngine {
    int getState();

    void setHoldingPlayback(boolean holding);

    /**
     * Building the snapshot may throw JSONException, which callers must handle.
     */
    JSONObject snapshot(String sessionId, String runId, String trigger) throws JSONException;

    void setScope(String scopeId, String runId, long sessionEpoch, long subscriberEpoch);

    void release();

    String engineName();

    void seekTo(long positionMs);

    long remainingMs();

    boolean isFetching();

    boolean attachVoice(AssistantAudioPayload payload, String marker);

    void setScopeSource(String source);

    void flushState();

    void pausePlayback();

    GaplessTrack getCurrentItem();

    GaplessTrack getPreparedItem();

    MediaPlayer getCurrentPlayer();

    boolean isReleased();

    boolean isPreparing();

    void addObserver(AcceptedResult ack);

    /**
     * The only method with a default, an empty body, so an engine may ignore these events.
     */
    default void onEvent(InteractionInsert value) {
    }

    void onReceiptRejected(ServiceError rejection);

    void setListener(LiveSessionClient listener);

    void onCredentialRefresh(ClientReadyAck refresh);

    void setTrackListener(RevokeError listener);

    void onAbortAcknowledged(AbortedAckMessage ack);

    void onAuthorize(AuthorizeEvent message);

    int queueSize();

    void onPreload(PreloadPayload payload, String marker);

    void resumePlayback();
}
