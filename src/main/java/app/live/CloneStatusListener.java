package app.live;

/**
 * Receives the progress text of a voice clone upload.
 */
public interface CloneStatusListener {
    void onStatus(String message);
}
