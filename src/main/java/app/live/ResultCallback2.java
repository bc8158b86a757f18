/*
 * Two-method callback: onResult receives an ApiException5 and onFailure receives a
 * BroadcastResult.
 */
package app.live;

public interface ResultCallback2
{
    void onResult(final ApiException5 p0);
    
    void onFailure(final BroadcastResult p0);
}
