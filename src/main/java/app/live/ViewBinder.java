/*
 * Binds one data object onto a given view.
 */
package app.live;

import android.view.View;

public interface ViewBinder {

    void bind(View view, Object obj);
}
