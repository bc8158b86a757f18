/*
 * A horizontal key-value row that switches to a vertical stack when the key and value are too wide
 * to fit on one line. On each measure pass, it measures both children at their natural widths and
 * compares their sum, plus the value's start margin, against the available width. Layout params
 * are rewritten only when the orientation actually changes.
 */
package com.obtaza.ailive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public final class ChannelKvRow extends LinearLayout {
    public ChannelKvRow(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Stack key and value vertically when they don't fit side by side.
        if (getChildCount() == 2 && MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
            View keyView = getChildAt(0);
            View valueView = getChildAt(1);
            int availWidth = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Measuring unconstrained gives each child's natural single-line width, which is what
            // the fit test needs.
            keyView.measure(unspecifiedSpec, unspecifiedSpec);
            valueView.measure(unspecifiedSpec, unspecifiedSpec);
            MarginLayoutParams lp = (MarginLayoutParams) valueView.getLayoutParams();
            int total = keyView.getMeasuredWidth() + lp.getMarginStart() + valueView.getMeasuredWidth();
            // For example, with 300px available, a 120px key, a 16px margin and a 200px value, the
            // total is 336, so the row stacks. A value marked GONE never forces stacking.
            boolean wrap = valueView.getVisibility() != View.GONE && total > availWidth;
            // Params are touched only on a switch, so stable rows avoid extra layout requests on
            // every measure.
            if (getOrientation() != (wrap ? VERTICAL : HORIZONTAL)) {
                setOrientation(wrap ? VERTICAL : HORIZONTAL);
                LayoutParams keyParams = (LayoutParams) keyView.getLayoutParams();
                LayoutParams valueParams = (LayoutParams) valueView.getLayoutParams();
                if (wrap) {
                    keyParams.width = LayoutParams.MATCH_PARENT;
                    keyParams.height = LayoutParams.WRAP_CONTENT;
                    valueParams.width = LayoutParams.MATCH_PARENT;
                    valueParams.weight = 0;
                    // When stacked, the value drops its margin and weight and fills the row width
                    // below the key.
                    valueParams.setMarginStart(0);
                } else {
                    keyParams.width = LayoutParams.WRAP_CONTENT;
                    keyParams.height = LayoutParams.MATCH_PARENT;
                    valueParams.width = 0;
                    valueParams.weight = 1f;
                    valueParams.setMarginStart(getResources().getDimensionPixelSize(2131166778));
                }
                keyView.setLayoutParams(keyParams);
                valueView.setLayoutParams(valueParams);
            }
        }
        // Always reached, so the final measure uses the params chosen above.
        super.onMeasure(widthSpec, heightSpec);
    }
}
