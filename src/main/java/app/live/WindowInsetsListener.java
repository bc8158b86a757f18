/*
 * Forwards every window-insets change to the overlay controller by scheduling an update with
 * false, then lets the view apply the insets in its default way.
 */
package app.live;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final OverlayController owner;

    public WindowInsetsListener(OverlayController overlayController) {
        this.owner = overlayController;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.owner.scheduleUpdate(false);
        // Returning the view's own result keeps its default inset handling instead of consuming
        // the insets here.
        return view.onApplyWindowInsets(windowInsets);
    }
}
