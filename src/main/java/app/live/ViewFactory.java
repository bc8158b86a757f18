/*
 * One-method callback that builds a View from a context passed as a plain Object.
 */
package app.live;

import android.view.View;

public interface ViewFactory {
    View createView(Object context);
}
