/*
 * Watches global layout passes to decide whether the soft keyboard is showing, by comparing the
 * IME bottom inset with the system-bar bottom inset. On the hidden-to-shown transition only, it
 * posts a ViewActionTask with mode 1 to the focused EditText. The previous state lives in the
 * caller's one-element wasKeyboardOpen array, so it survives between passes and is visible to
 * whoever shares the array.
 */
package app.live;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;

    public final boolean[] wasKeyboardOpen;

    public KeyboardVisibilityListener(View view, boolean[] wasKeyboardOpen) {
        this.view = view;
        this.wasKeyboardOpen = wasKeyboardOpen;
    }

    @Override
    public final void onGlobalLayout() {
        View root = view;
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        boolean keyboardVisible;
        if (insets != null) {
            Insets barInsets = insets.getInsets(135);
            int imeBottom = InsetsUtils.getBottomInset(insets);
            // The threshold is the stable bottom when it is positive and smaller than the current
            // bar bottom, otherwise the current bar bottom; e.g. bar 48, stable 0 and IME 300 give
            // threshold 48 and a visible keyboard.
            int stableBottom = insets.getInsetsIgnoringVisibility(135).bottom;
            // 键盘高度超过系统栏底部高度时视为键盘弹出
            keyboardVisible = imeBottom > (stableBottom <= 0 || stableBottom >= barInsets.bottom ? barInsets.bottom : stableBottom);
        } else {
            keyboardVisible = false;
        }
        boolean[] flag = wasKeyboardOpen;
        // Acting only on the rising edge keeps repeated layout passes from posting again while the
        // keyboard stays open.
        if (keyboardVisible && !flag[0]) {
            View focused = root.findFocus();
            if (focused instanceof EditText) {
                View editText = focused;
                editText.post(new ViewActionTask(editText, 1));
            }
        }
        flag[0] = keyboardVisible;
    }
}
