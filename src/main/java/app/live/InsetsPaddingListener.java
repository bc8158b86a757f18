/*
 * Window-insets listener whose flag bits choose what the insets change: 1 top padding, 4 start/end
 * padding following layout direction, 2 a bottom amount that bits 0x80 and 0x18 may combine with
 * `InsetsUtils.getBottomInset`, 0x20 to use that bottom as margin instead of padding, 0x40 to add
 * it to a fixed height, and 0x300 to toggle visibility. The base margin and height are cached in
 * view tags on first use, and padding is built from `getOriginalPadding`. Every path returns the
 * insets it received, unconsumed.
 */
package app.live;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.graphics.Insets;

// Applies system bar insets as padding, margin, height or visibility depending on the flag bits.
public final class InsetsPaddingListener
implements OnApplyWindowInsetsListener {
    public final int flags;

    public InsetsPaddingListener(int n) {
        this.flags = n;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets2) {
        Insets bounds = windowInsets2.getInsets(135);
        // Layout direction 1 is RTL, where the left inset becomes the end and the right inset the
        // start.
        boolean rtl = view.getLayoutDirection() == 1;
        int flags = this.flags;
        // `horizontal` is 0 or 1 and multiplies the side insets, so without bit 4 both start and
        // end are 0.
        int horizontal = (flags & 4) != 0 ? 1 : 0;
        int start = (rtl ? bounds.right : bounds.left) * horizontal;
        int end = horizontal * (rtl ? bounds.left : bounds.right);
        int top = (flags & 1) != 0 ? bounds.top : 0;
        int bottom;
        if ((flags & 2) != 0) {
            // The ignoring-visibility bottom is used only when it is positive and smaller than the
            // visible bottom. Against a visible 48, a value of 0 or 48 gives 48, and 24 gives 24.
            bottom = windowInsets2.getInsetsIgnoringVisibility(135).bottom;
            if (bottom <= 0 || bottom >= bounds.bottom) {
                bottom = bounds.bottom;
            }
            // Bit 0x80 applies `getBottomInset` only when it exceeds the bar bottom, and otherwise
            // drops the bottom to 0. Without 0x80, bits 0x18 take the larger of the two.
            if ((flags & 0x80) == 0) {
                if ((flags & 0x18) != 0) {
                    bottom = Math.max(bottom, InsetsUtils.getBottomInset(windowInsets2));
                }
            } else {
                int bottomInset = InsetsUtils.getBottomInset(windowInsets2);
                if (bottomInset > bottom) {
                    bottom = bottomInset;
                } else {
                    bottom = 0;
                }
            }
        } else {
            bottom = 0;
        }
        boolean asMargin = (flags & 0x20) != 0;
        int[] padding = InsetsUtils.getOriginalPadding(view);
        // With 0x20 the bottom goes to the margin below, so the padding gets no extra bottom. The
        // insets are added to the values from `getOriginalPadding`.
        view.setPaddingRelative(padding[0] + start, padding[1] + top, padding[2] + end, padding[3] + (asMargin ? 0 : bottom));
        if (asMargin) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                // the original margin is remembered in a tag so insets never add up
                Object tag = view.getTag(2131364056);
                int original;
                if (tag instanceof Integer) {
                    original = (Integer) tag;
                } else {
                    original = params.bottomMargin;
                    view.setTag(2131364056, Integer.valueOf(original));
                }
                int margin = original + bottom;
                if (params.bottomMargin != margin) {
                    params.bottomMargin = margin;
                    view.setLayoutParams(layoutParams);
                }
            }
        }
        if ((flags & 0x40) != 0) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                Object tag = view.getTag(2131364057);
                int original;
                if (tag instanceof Integer) {
                    original = (Integer) tag;
                } else {
                    original = layoutParams.height;
                    view.setTag(2131364057, Integer.valueOf(original));
                }
                // Only positive heights are extended; `MATCH_PARENT` (-1) and `WRAP_CONTENT` (-2)
                // are cached in the tag but left unchanged.
                if (original > 0) {
                    int height = original + bottom;
                    if (layoutParams.height != height) {
                        layoutParams.height = height;
                        view.setLayoutParams(layoutParams);
                    }
                }
            }
        }
        if ((flags & 0x300) != 0) {
            Insets current = windowInsets2.getInsets(135);
            int bottomInset = InsetsUtils.getBottomInset(windowInsets2);
            int visibleBottom = windowInsets2.getInsetsIgnoringVisibility(135).bottom;
            // `covered` is true when `getBottomInset` exceeds the bottom computed by the same rule
            // as above.
            boolean covered = bottomInset > (visibleBottom <= 0 || visibleBottom >= current.bottom ? current.bottom : visibleBottom);
            if ((flags & 0x200) != 0) {
                // Bit 0x200 shows the view (0 = VISIBLE) only while covered and makes it GONE (8)
                // otherwise.
                int visibility = covered ? 0 : 8;
                if (view.getVisibility() != visibility) {
                    view.setVisibility(visibility);
                    return windowInsets2;
                }
            } else {
                Boolean hiddenMarker = Boolean.TRUE;
                // Without 0x200 the view is hidden while covered, and the tag records that this
                // listener hid it, so only a view it hid is made visible again.
                boolean hiddenByInsets = hiddenMarker.equals(view.getTag(2131364060));
                if (covered) {
                    if (view.getVisibility() == 0) {
                        view.setTag(2131364060, hiddenMarker);
                        view.setVisibility(8);
                        return windowInsets2;
                    }
                } else if (hiddenByInsets) {
                    view.setTag(2131364060, null);
                    view.setVisibility(0);
                }
            }
        }
        return windowInsets2;
    }
}
