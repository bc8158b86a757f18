package app.live;

/**
 * Receives the progress text of a voice clone upload. As a playback listener, a failure's message
 * is reported as the status and a success reports nothing.
 */
public interface CloneStatusListener extends StatusListener {
    void onStatus(String message);

    @Override
    default void onSuccess() {
    }

    @Override
    default void onFailure(String message) {
        onStatus(message);
    }
}
