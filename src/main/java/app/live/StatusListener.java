/*
 * Success and failure callbacks; AudioPlaybackTask hands one to SummaryTask after playback.
 */
package app.live;

public interface StatusListener {

    void onSuccess();

    void onFailure(String string);
}
