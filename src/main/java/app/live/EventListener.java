/*
 * Callback that receives a DistributorInfo event.
 */
package app.live;

public interface EventListener {
    void onEvent(DistributorInfo event);
}
