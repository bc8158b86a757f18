/*
 * Callback for a failed request, given the ApiException4 and the message to show.
 */
package app.live;

public interface ErrorCallback {

    void onError(ApiException4 apiException4, String string);
}
