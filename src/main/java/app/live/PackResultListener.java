package app.live;

import app.request.Cancelable;

/**
 * Receives the cancelable call when a request is accepted or rejected.
 */
public interface PackResultListener {
    void onAccepted(Cancelable call);
    void onRejected(Cancelable call);
}
