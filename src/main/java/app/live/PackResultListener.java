/*
 * Callback given the OkHttp Call for an accepted or rejected outcome.
 */
package app.live;

import okhttp3.Call;

public interface PackResultListener {
    void onAccepted(Call call);
    void onRejected(Call call);
}
