package app.live;

/**
 * Events of a streamed request: audio as it arrives, the final text, an error code, and the end
 * or closing of the stream.
 */
public interface EventCallback {
    void onAudio(byte[] data, String text);

    void onDone(String text);

    void onError(int code);

    void onFinished();

    void onClosed();

    void onResult(ProbeResult result);
}
