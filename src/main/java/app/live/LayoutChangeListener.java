/*
 * Layout listener that posts a task through a Handler, so the task runs after the layout pass
 * instead of inside it.
 */
package app.live;

import android.os.Handler;
import android.view.View;

// Posts the task on the first layout and whenever the view's width changes.
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final Handler handler;
    public final Runnable task;

    public LayoutChangeListener(Handler handler, Runnable task) {
        this.handler = handler;
        this.task = task;
    }

    @Override
    public void onLayoutChange(View vv, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The view tag marks that a post already happened. Later layouts that keep the same width
        // post nothing, and a width change posts again.
        if (right - left != oldRight - oldLeft || !Boolean.TRUE.equals(vv.getTag(2131362075))) {
            vv.setTag(2131362075, Boolean.TRUE);
            handler.post(task);
        }
    }
}
