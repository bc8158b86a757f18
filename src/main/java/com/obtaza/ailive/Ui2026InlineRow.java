/*
 * Switches between one row and a stacked column for its first two children, based on whether they
 * fit side by side. Both children are measured at their natural width. If those widths plus the
 * second child's saved start margin exceed the padded width, the layout turns vertical. While
 * stacked, the second child becomes full width and its start margin becomes a top margin. The
 * second child's original width, weight and start margin are captured on the first pass where both
 * children are visible, and they restore the row when it fits again. LinearLayout's own
 * measurement then runs with the adjusted params.
 */
package com.obtaza.ailive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Shows two children side by side, stacking them vertically when they do not fit in one row. */
public final class Ui2026InlineRow extends LinearLayout {
    public boolean hasSavedParams;
    public int savedWidth;
    public float savedWeight;
    /**
     * Once saved, this is the second child's start margin; it serves as the gap in the fit test
     * and as the top margin when stacked.
     */
    public int savedMarginStart = -1;

    public Ui2026InlineRow(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View label = getChildAt(0), value = getChildAt(1);
        // Nothing changes unless both children exist and are visible, so params and orientation
        // stay as the last qualifying pass left them.
        if (label != null && value != null && label.getVisibility() != GONE && value.getVisibility() != GONE) {
            LayoutParams params = (LayoutParams) value.getLayoutParams();
            // Remember the original horizontal layout params so they can be restored later.
            if (!hasSavedParams) {
                savedWidth = params.width;
                savedWeight = params.weight;
                savedMarginStart = params.getMarginStart();
                hasSavedParams = true;
            }
            int wrapMeasure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            label.measure(wrapMeasure, wrapMeasure);
            value.measure(wrapMeasure, wrapMeasure);
            // A width of zero under UNSPECIFIED means stacking is never chosen, because the test
            // below requires width > 0.
            int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? 0 : MeasureSpec.getSize(widthMeasureSpec) - getPaddingStart() - getPaddingEnd();
            int required = label.getMeasuredWidth() + savedMarginStart + value.getMeasuredWidth();
            // Label 120 plus margin 16 plus value 200 needs 336, so 300 pixels of content width
            // gives VERTICAL.
            int row = width > 0 && required > width ? VERTICAL : HORIZONTAL;
            if (getOrientation() != row) setOrientation(row);
            int expectedWidth = row == VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT : savedWidth;
            float expectedWeight = row == VERTICAL ? 0 : savedWeight;
            int expectedMargin = row == VERTICAL ? 0 : savedMarginStart;
            int expectedTopMargin = row == VERTICAL ? savedMarginStart : 0;
            // Params are written only when they differ, because setLayoutParams requests a layout
            // and writing them every time would repeat that request on each measure.
            if (params.width != expectedWidth || params.weight != expectedWeight
                    || params.getMarginStart() != expectedMargin || params.topMargin != expectedTopMargin) {
                params.width = expectedWidth;
                params.weight = expectedWeight;
                params.setMarginStart(expectedMargin);
                params.topMargin = expectedTopMargin;
                value.setLayoutParams(params);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
