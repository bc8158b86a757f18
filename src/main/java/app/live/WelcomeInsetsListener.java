/*
 * Splits the bottom inset space between the view the insets arrive on and a separate target view.
 * The same object also serves as a StringCallback: it ignores the result text and reruns
 * PromptAnimator.updateInputState for the target view and its bottom offset.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.WelcomePromptsActivity;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;

public final class WelcomeInsetsListener implements OnApplyWindowInsetsListener, StringCallback {
    public final View view;
    public final int bottomOffset;

    public WelcomeInsetsListener(View view, int bottomOffset) {
        this.view = view;
        this.bottomOffset = bottomOffset;
    }

    @Override
    public final void onResult(String ignored) {
        int initialIndex = WelcomePromptsActivity.INITIAL_STATE;
        PromptAnimator.updateInputState(this.view, this.bottomOffset);
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        int bottom = insets.getInsetsIgnoringVisibility(135).bottom;
        int visibleBottom = insets.getInsets(135).bottom;
        if (bottom <= 0) {
            bottom = visibleBottom;
        }
        int hidden = Math.max(insets.getInsets(8).bottom, Math.max(insets.getInsets(135).bottom, insets.getSystemWindowInsets().bottom));
        // Suppose the stable bottom is 48 and the larger insets report 800. Then hidden is 800,
        // the outer view gets 800 of bottom padding, the target gets only its offset, and a
        // ViewActionTask is posted. If all three values are at most 48, the target gets 48 plus
        // the offset instead.
        boolean useImeBottom = hidden > bottom;
        view.setPadding(0, insets.getInsets(135).top, 0, useImeBottom ? hidden : 0);
        View target = this.view;
        target.setPadding(target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(), (useImeBottom ? 0 : bottom) + this.bottomOffset);
        if (useImeBottom) {
            target.post(new ViewActionTask(target, 2));
        }
        return insets;
    }
}
