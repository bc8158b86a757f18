/*
 * Pull-down-to-dismiss for a scrollable sheet: a drag that starts with the ScrollView at its top
 * and moves more than slop pixels shows a hint, and letting go past threshold calls onDismiss.
 * One-element arrays hold startY, armed and dismissing, so the state lasts across events and is
 * shared with whoever passed them in. Returning false lets the ScrollView still get every event.
 */
package app.live;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.obtaza.ailive.R;

public final class SwipeDismissListener implements View.OnTouchListener {
    public final float[] startY;
    public final boolean[] armed;
    public final ScrollView scroll;
    public final boolean[] dismissing;
    public final int slop; public final IntegerCallback hint; public final int threshold; public final ActionCallback onDismiss;
    public SwipeDismissListener(float[] startY, boolean[] armed, ScrollView scroll, boolean[] dismissing, int slop, IntegerCallback hint, int threshold, ActionCallback onDismiss) {
        this.startY = startY; this.armed = armed; this.scroll = scroll; this.dismissing = dismissing; this.slop = slop; this.hint = hint; this.threshold = threshold; this.onDismiss = onDismiss;
    }
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY[0] = e.getRawY();
                // The gesture arms only when the scroll is already at its top; a drag that starts
                // mid-scroll arms on MOVE once it reaches the top and measures from there.
                armed[0] = scroll.getScrollY() == 0;
                dismissing[0] = false; break;
            case MotionEvent.ACTION_MOVE:
                if (!armed[0] && scroll.getScrollY() == 0) {
                    armed[0] = true;
                    startY[0] = e.getRawY();
                }
                float dy = e.getRawY() - startY[0];
                if (armed[0] && scroll.getScrollY() == 0 && dy > slop) {
                    dismissing[0] = true;
                    // With slop 10 and threshold 150, a dy of 80 shows the pull hint and a dy of
                    // 200 shows the release hint.
                    hint.onValue(dy > threshold ? R.string.bottom_sheet_dismiss_release_hint :
                        R.string.bottom_sheet_dismiss_hint);
                } else if (dismissing[0] && dy <= slop) {
                    dismissing[0] = false;
                    hint.onValue(null);
                }
                break;
            case MotionEvent.ACTION_UP:
                dy = e.getRawY() - startY[0];
                // Letting go past threshold dismisses; a shorter pull only clears the hint, and
                // both reset armed and dismissing.
                if (dismissing[0] && dy > threshold) {
                    hint.onValue(R.string.bottom_sheet_dismiss_done);
                    onDismiss.onComplete();
                } else if (dismissing[0]) {
                    hint.onValue(null);
                }
                dismissing[0] = false; armed[0] = false; break;
            case MotionEvent.ACTION_CANCEL:
                if (dismissing[0]) hint.onValue(null);
                dismissing[0] = false; armed[0] = false; break;
        }
        return false;
    }
}
