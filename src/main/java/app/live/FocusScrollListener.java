package app.live;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import J.K_2;
import J.g0_2;
import androidx.core.view.WindowInsetsCompat;

import java.util.WeakHashMap;

/**
 * Posts an action on a newly focused EditText when the total bottom inset exceeds the keyboard
 * inset.
 */
public final class FocusScrollListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (!(newFocus instanceof EditText) || newFocus == null) return;
        WeakHashMap registry = K_2.a;
        WindowInsetsCompat wi = ViewCompat.a(newFocus);
        if (wi == null) return;
        g0_2 impl = wi.a;
        Insets imeInsets = impl.f(135);
        int totalBottom = InsetsUtils.getBottomInset(wi);
        int secondaryBottom = impl.g(135).d;
        // The second value is used only when it lies strictly between zero and the first;
        // otherwise the first is used.
        int keyboardInset = (secondaryBottom <= 0 || secondaryBottom >= imeInsets.d) ? imeInsets.d : secondaryBottom;
        if (totalBottom > keyboardInset) {
            EditText et = (EditText) newFocus;
            et.post(new ViewActionTask(et, 1));
        }
    }
}
