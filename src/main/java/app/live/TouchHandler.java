/*
 * Forwards touch events to an OverlayController chosen at construction. Kind 0 passes no follow-up
 * task, and kind 1 passes an OverlayTask of kind 0 bound to the same controller. Any other kind
 * leaves the event unconsumed.
 */
package app.live;

import android.view.MotionEvent;
import android.view.View;

public final class TouchHandler implements View.OnTouchListener {

    public final int kind;
    public final Object target;

    public TouchHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int i = kind;
        Object target = this.target;
        switch (i) {
            case 0:
                return ((OverlayController) target).handleTouch(event, null);
            case 1:
                OverlayController controller = (OverlayController) target;
                controller.getClass();
                return controller.handleTouch(event, new OverlayTask(controller, 0));
            default:
                return false;
        }
    }
}
