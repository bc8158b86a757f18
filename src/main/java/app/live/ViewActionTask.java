/*
 * Runnable that performs one operation on a view, chosen by the action number fixed at
 * construction.
 */
package app.live;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/** 对一个视图执行单一操作的任务。 */
public final class ViewActionTask implements Runnable {
    public final View view;
    public final int action; // 0=刷新文本视图, 1=将视图滚入视野, 2=将焦点视图滚入视野, 其他=弹出软键盘

    public ViewActionTask(View view, int action) { this.view = view; this.action = action; }

    @Override
    public void run() {
        switch (action) {
            // The view is cast, so for action 0 it must be a TextView or a ClassCastException
            // follows.
            case 0: ViewUtils.updateEllipsizedText((TextView) view); break;
            case 1: ViewUtils.scrollFocusedIntoView(view); break;
            case 2: {
                View focused = view.findFocus();
                // Does nothing when no descendant has focus. When ViewUtils reports it could not
                // scroll, parents are asked to show the focused view's whole rectangle
                // immediately.
                if (focused != null && !ViewUtils.scrollFocusedIntoView(focused)) {
                    // The rectangle uses the focused view's own coordinates and covers its full
                    // width and height.
                    focused.requestRectangleOnScreen(new Rect(0, 0, focused.getWidth(), focused.getHeight()), true);
                }
                break;
            }
            default: {
                InputMethodManager imm = view.getContext().getSystemService(InputMethodManager.class);
                // SHOW_IMPLICIT makes a non-forced request; the keyboard is shown only if the view
                // can take text input and holds focus.
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
        }
    }
}
