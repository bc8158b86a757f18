/*
 * A NestedScrollView whose height is capped at link_import_text_box_height, or at the parent's
 * offered height when that is smaller, and measured AT_MOST so shorter content can wrap.
 */
package com.obtaza.ailive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public final class LinkImportTextBox extends NestedScrollView {
    public LinkImportTextBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int capPx = getResources().getDimensionPixelSize(R.dimen.link_import_text_box_height);
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // With an UNSPECIFIED mode the offered size carries no limit, so the dimension alone is
        // used as the cap.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            capPx = Math.min(availableHeight, capPx);
        }
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(capPx, View.MeasureSpec.AT_MOST));
    }
}
