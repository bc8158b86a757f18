/*
 * Receives a response as bytes, text, status code, completion or error.
 */
package app.live;

public interface MessageCallback {
    void onBytes(byte[] bytes, String contentType);

    void onText(String text);
    void onCode(int statusCode);
    void onComplete();
    void onError(ChannelsAccount status);
}
