/*
 * The two constructors fill the same fields with different types. The View constructor stores the
 * view and a two-element int array in items. The slot constructor stores an owner slot, mode,
 * count, a second slot in view, and an unmodifiable copy of the list in items. Each method casts
 * these fields to the type it needs, so getItems works only on slot instances and applyTranslation
 * only on view instances.
 */
package app.live;

import android.view.View;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Either a group of live slot items or the helper that moves a view while an
// insets animation runs.
public final class TranslationAnimator {
    public final Object view;
    public Object owner;
    public int mode;
    public final Object items;
    public int count;

    public TranslationAnimator(View view) {
        this.items = new int[2];
        this.view = view;
    }

    public TranslationAnimator(LiveSlot2 liveSlot2, int i, int i2, LiveSlot2 liveSlot22, List<LiveSlot2> list) {
        this.owner = liveSlot2;
        this.mode = i;
        this.count = i2;
        this.view = liveSlot22;
        this.items = Collections.unmodifiableList(new ArrayList(list));
    }

    public int getMode() {
        return this.count;
    }

    public List<LiveSlot2> getItems() {
        return (List) this.items;
    }

    public boolean isSingleItem() {
        return this.count == 1;
    }

    // Follows the first animation whose type mask has bit 8 set.
    public void applyTranslation(WindowInsetsCompat windowInsets, List list) {
        for (WindowInsetsAnimationCompat animation : (List<WindowInsetsAnimationCompat>) list) {
            if ((animation.getTypeMask() & 8) != 0) {
                // Interpolates from count down to 0 as the fraction goes from 0 to 1. With count
                // 120 and fraction 0.25, the view is translated 90 pixels down.
                float f = AnimationUtils.lerp(count, 0, animation.getInterpolatedFraction());
                View view = (View) this.view;
                view.setTranslationY(f);
                return;
            }
        }
    }
}
