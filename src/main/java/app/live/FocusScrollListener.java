/*
 * Watches global focus changes. When an EditText gains focus while the bottom inset from
 * InsetsUtils is larger than the inset chosen below, it posts a ViewActionTask with argument 1 to
 * run on that field.
 */
package app.live;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;


public final class FocusScrollListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (!(newFocus instanceof EditText) || newFocus == null) return;
        WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(newFocus);
        if (wi == null) return;
        Insets imeInsets = wi.getInsets(135);
        int totalBottom = InsetsUtils.getBottomInset(wi);
        int secondaryBottom = wi.getInsetsIgnoringVisibility(135).bottom;
        // Uses the visibility-ignoring bottom inset only when it is positive and smaller than the
        // current one. A current value of 300 with 250 gives 250, while 0 or 400 gives 300.
        int keyboardInset = (secondaryBottom <= 0 || secondaryBottom >= imeInsets.bottom) ? imeInsets.bottom : secondaryBottom;
        if (totalBottom > keyboardInset) {
            EditText et = (EditText) newFocus;
            et.post(new ViewActionTask(et, 1));
        }
    }
}
