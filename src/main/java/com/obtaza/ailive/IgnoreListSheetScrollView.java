/*
 * A ScrollView whose measured height is capped at a fixed fraction of the display height, so
 * taller content scrolls instead of stretching its container.
 */
package com.obtaza.ailive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public final class IgnoreListSheetScrollView extends ScrollView {
    public IgnoreListSheetScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cap the sheet height at 55% of the screen height.
        int maxHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.55f);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified parent gets the cap itself; otherwise the smaller value wins. For
        // example, a 2000 px display caps at 1100, and an offered 900 stays 900.
        int adjustedHeight = heightMode == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(heightSize, maxHeight);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.AT_MOST));
    }

}
