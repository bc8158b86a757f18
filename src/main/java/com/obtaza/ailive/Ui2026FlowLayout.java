/*
 * Arranges visible children in rows from the start edge and wraps when the next child would pass
 * the padded width. The same spacing value separates children within a row and also separates
 * rows. onMeasure and onLayout repeat the same wrap decision, so layout relies on each child
 * having been measured first. When centerRows is set, a first layout pass records each row's
 * tallest child, counting vertical margins, so that children can be centered vertically in their
 * row.
 */
package com.obtaza.ailive;

import app.live.AttrIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays children out left to right, wrapping to a new row when the width runs out. */
public final class Ui2026FlowLayout extends ViewGroup {
    /**
     * Gap in pixels between neighbouring children and also between rows; it is set once in the
     * constructor.
     */
    public final int horizontalSpacing;
    /**
     * When true, onLayout centers each child vertically in its row; otherwise a child sits at the
     * row top plus its top margin.
     */
    public final boolean centerRows;

    public Ui2026FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This resource dimension is the fallback when there is no attribute set or index 1 is
        // absent.
        int defaultSpacing = getResources().getDimensionPixelSize(2131166790);
        if (attrs == null) {
            horizontalSpacing = defaultSpacing;
            centerRows = false;
            return;
        }
        // Spacing is read from index 1 and row centering from index 0; recycling in finally
        // releases the TypedArray even if a read throws.
        TypedArray values = context.obtainStyledAttributes(attrs, AttrIds.attrs);
        try {
            horizontalSpacing = values.getDimensionPixelSize(1, defaultSpacing);
            centerRows = values.getBoolean(0, false);
        } finally {
            values.recycle();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content width after padding can go negative, which is why children get the clamped value
        // below while the wrap test compares against this raw value.
        int constraintWidth = View.MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingStart() - getPaddingEnd();
        int available = Math.max(0, constraintWidth);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // Children may take at most the content width unless the parent sets no width limit, and
        // their heights are left unconstrained.
        int childWidthSpec = View.MeasureSpec.makeMeasureSpec(available, widthMode == View.MeasureSpec.UNSPECIFIED
                ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.AT_MOST);
        int childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int rowWidth = 0;
        int rowHeight = 0;
        int contentWidth = 0;
        int contentHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight() + verticalMargins(child);
            // The first child in a row adds no spacing; widths 100 and 80 with spacing 8 give a
            // row width of 188.
            int nextWidth = rowWidth == 0
                    ? childWidth
                    : rowWidth + horizontalSpacing + childWidth;
            // Start a new row when the child no longer fits; rows are separated by the same spacing.
            if (rowWidth > 0 && nextWidth > constraintWidth) {
                contentHeight += rowHeight + horizontalSpacing;
                contentWidth = Math.max(contentWidth, rowWidth);
                rowWidth = 0;
                rowHeight = 0;
                nextWidth = childWidth;
            }
            rowWidth = nextWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        // The last row is never closed inside the loop, so its height and width are added here;
        // with no visible children both stay zero.
        contentHeight += rowHeight;
        contentWidth = Math.max(contentWidth, rowWidth);
        // resolveSize makes an EXACTLY spec win over the content size and caps the size under
        // AT_MOST.
        int measuredWidth = View.resolveSize(contentWidth + getPaddingStart() + getPaddingEnd(), widthMeasureSpec);
        int measuredHeight = View.resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Wrapping uses the final bounds rather than the measure spec, so rows break at the width
        // actually given.
        int constraintWidth = right - left - getPaddingStart() - getPaddingEnd();
        int[] rowHeights = null;
        // First pass collects each row's height so children can be centered vertically within it.
        if (centerRows) {
            // Each row holds at least one child, so one slot per child suffices; max(1, ...) keeps
            // the array non-empty.
            rowHeights = new int[Math.max(1, getChildCount())];
            int measuredWidth = getPaddingStart();
            int row = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == View.GONE) continue;
                int childWidth = child.getMeasuredWidth();
                // x already carries the spacing after the previous child, so this test matches
                // onMeasure's check of row width plus spacing plus the next child against the
                // content width.
                if (measuredWidth > getPaddingStart()
                        && measuredWidth + childWidth > getPaddingStart() + constraintWidth) {
                    measuredWidth = getPaddingStart();
                    row++;
                }
                rowHeights[row] = Math.max(rowHeights[row],
                        child.getMeasuredHeight() + verticalMargins(child));
                measuredWidth += childWidth + horizontalSpacing;
            }
        }
        int x = getPaddingStart();
        int y = getPaddingTop();
        int rowHeight = 0;
        int rowIndex = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childTotalHeight = childHeight + verticalMargins(child);
            if (x > getPaddingStart() && x + childWidth > getPaddingStart() + constraintWidth) {
                x = getPaddingStart();
                y += rowHeight + horizontalSpacing;
                rowHeight = 0;
                rowIndex++;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Only the top margin shifts the child down; the bottom margin counts only toward the
            // row height through childTotalHeight.
            int childTop = (params instanceof MarginLayoutParams
                    ? ((MarginLayoutParams) params).topMargin : 0) + y;
            if (rowHeights != null) {
                // Centers the child's margin box in its row; a row height of 60 and a child of 40
                // with no margins give an offset of (60 - 40) / 2 = 10.
                childTop += (rowHeights[rowIndex] - childTotalHeight) / 2;
            }
            child.layout(x, childTop, x + childWidth, childTop + childHeight);
            rowHeight = Math.max(rowHeight, childTotalHeight);
            x += childWidth + horizontalSpacing;
        }
    }

    /**
     * Returns zero when the params carry no margins, so such a child counts only its measured
     * height.
     */
    public static int verticalMargins(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (!(params instanceof MarginLayoutParams)) return 0;
        MarginLayoutParams margins = (MarginLayoutParams) params;
        return margins.topMargin + margins.bottomMargin;
    }

    @Override
    public final boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    @Override
    public final ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Wraps params of other types in MarginLayoutParams so that margin reads during measure
        // and layout find a margin object.
        return new MarginLayoutParams(params);
    }

    @Override
    public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
    }

    @Override
    public final ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
