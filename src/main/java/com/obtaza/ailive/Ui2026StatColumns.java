/*
 * Chooses between a horizontal row of stat columns and a vertical stack. Each child not tagged
 * "stat_divider" is measured at natural width and checked against an equal share of the width that
 * remains after the divider widths. Each child's original width, weight and start margin are kept
 * in arrays parallel to child positions. The arrays are rebuilt when the child count changes, and
 * values carry over for children already seen. When stacked, dividers are hidden and each column
 * becomes full width with its start margin moved to a top margin before LinearLayout measures.
 */
package com.obtaza.ailive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

/** Shows stat columns in a row, stacking them and hiding dividers when a column does not fit. */
public final class Ui2026StatColumns extends LinearLayout {
    /**
     * These arrays are indexed by child position, matching getChildAt at the time they were built.
     */
    public int[] savedWidths;
    public float[] savedWeights;
    public int[] savedMargins;
    /**
     * Holds the children the arrays were built for, so that a rebuild can find earlier values for
     * the same views.
     */
    private View[] savedChildren;

    public Ui2026StatColumns(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        if (childCount > 0) {
            // Remember the original horizontal layout params whenever the set of children changes.
            if (savedWidths == null || savedWidths.length != childCount) {
                int[] oldWidths = savedWidths;
                float[] oldWeights = savedWeights;
                int[] oldMargins = savedMargins;
                View[] oldChildren = savedChildren;
                savedWidths = new int[childCount];
                savedWeights = new float[childCount];
                savedMargins = new int[childCount];
                savedChildren = new View[childCount];
                for (int index = 0; index < childCount; index++) {
                    savedChildren[index] = getChildAt(index);
                    int oldIndex = oldChildren == null ? -1 : Arrays.asList(oldChildren).indexOf(savedChildren[index]);
                    if (oldIndex >= 0) {
                        // Children seen before keep their saved values, since their params may be stacked.
                        savedWidths[index] = oldWidths[oldIndex];
                        savedWeights[index] = oldWeights[oldIndex];
                        savedMargins[index] = oldMargins[oldIndex];
                        continue;
                    }
                    // A child not seen before records its current params, which become the values
                    // restored when the row layout is used.
                    LayoutParams params = (LayoutParams) getChildAt(index).getLayoutParams();
                    savedWidths[index] = params.width;
                    savedWeights[index] = params.weight;
                    savedMargins[index] = params.getMarginStart();
                }
            }
            int totalWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? 0 : MeasureSpec.getSize(widthMeasureSpec) - getPaddingStart() - getPaddingEnd();
            int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int measurableIndex = 0;
            for (int index = 0; index < childCount; index++) {
                // Counts the columns and subtracts each divider's positive saved width; 600 pixels
                // with two 2-pixel dividers leaves 596.
                if (!"stat_divider".equals(getChildAt(index).getTag())) measurableIndex++;
                else if (totalWidth > 0 && savedWidths[index] > 0) totalWidth -= savedWidths[index];
            }
            int[] measured = new int[measurableIndex];
            measurableIndex = 0;
            for (int index = 0; index < childCount; index++) {
                View child = getChildAt(index);
                if ("stat_divider".equals(child.getTag())) continue;
                // Both specs are UNSPECIFIED, so each column reports its natural width.
                child.measure(childWidthSpec, childWidthSpec);
                measured[measurableIndex++] = child.getMeasuredWidth();
            }
            // This dimension is added twice per column as room around its content in the fit test.
            int columnWidth = getResources().getDimensionPixelSize(2131166776);
            // Stack the columns if any of them is wider than its equal share of the width.
            boolean stacked = totalWidth > 0 && measured.length != 0;
            if (stacked) {
                // 596 pixels over three columns gives 198 each, so a column of 180 with a 10-pixel
                // dimension needs 200 and stacks the layout.
                int available = totalWidth / measured.length;
                for (int width : measured) {
                    if (width + columnWidth * 2 > available) {
                        stacked = true;
                        break;
                    }
                    stacked = false;
                }
            }
            int orientation = stacked ? VERTICAL : HORIZONTAL;
            if (getOrientation() != orientation) setOrientation(orientation);
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if ("stat_divider".equals(child.getTag())) {
                    // Dividers appear only between side-by-side columns and are GONE when stacked.
                    int visibility = stacked ? GONE : VISIBLE;
                    if (child.getVisibility() != visibility) child.setVisibility(visibility);
                    continue;
                }
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int expectedWidth = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : savedWidths[index];
                float expectedWeight = stacked ? 0 : savedWeights[index];
                int expectedMargin = stacked ? 0 : savedMargins[index];
                int expectedTopMargin = stacked ? savedMargins[index] : 0;
                // Params are rewritten only on a difference, which avoids a new layout request on
                // every measure pass.
                if (params.width != expectedWidth || params.weight != expectedWeight
                        || params.getMarginStart() != expectedMargin || params.topMargin != expectedTopMargin) {
                    params.width = expectedWidth;
                    params.weight = expectedWeight;
                    params.setMarginStart(expectedMargin);
                    params.topMargin = expectedTopMargin;
                    child.setLayoutParams(params);
                }
            }
        }
        // LinearLayout measures with the orientation, visibility and params set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
