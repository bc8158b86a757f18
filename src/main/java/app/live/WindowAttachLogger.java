/*
 * Listener that writes a debug log line each time its view is attached to or detached from a
 * window, tagged with the generation given at construction.
 */
package app.live;

import android.util.Log;
import android.view.View;

// Logs window attach/detach events, tagged with the collector generation.
public final class WindowAttachLogger implements View.OnAttachStateChangeListener {
    public final int generation;

    public WindowAttachLogger(int generation) {
        this.generation = generation;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        // Attach lines also record the view's window visibility at that moment.
        Log.d("WxChannelsCollector", "window_attached generation=" + generation
                + " visibility=" + v.getWindowVisibility());
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        Log.d("WxChannelsCollector", "window_detached generation=" + generation);
    }
}
