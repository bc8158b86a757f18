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
                // Kind 0 handles the touch with no follow-up task, and kind 1 passes an
                // OverlayTask.
                return ((OverlayController) target).handleTouch(event, null);
            case 1:
                OverlayController controller = (OverlayController) target;
                controller.getClass();
                return controller.handleTouch(event, new OverlayTask(controller, 0));
            default:
                H0.m_2 state = (H0.m_2) target;
                // Action 1 is MotionEvent.ACTION_UP.
                if (event.getAction() == 1) {
                    long time = System.currentTimeMillis() - state.o;
                    // The flag is cleared when the previous release was more than 300 ms ago, or
                    // when the clock moved backwards. u() then runs, and the flag and timestamp
                    // are set for the next release.
                    if (time < 0 || time > 300) {
                        state.m = false;
                    }
                    state.u();
                    state.m = true;
                    state.o = System.currentTimeMillis();
                }
                // Returns false, so the event is not consumed and other handlers still receive it.
                return false;
        }
    }
}
