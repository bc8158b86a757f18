package app.live;

import okhttp3.WebSocket;

/**
 * Told when a live session's realtime socket opens, is released, or the session finishes.
 */
public interface SessionCallback {
    void onOpened(WebSocket connection);

    void onReleased(WebSocket connection);

    void onFinished();
}
