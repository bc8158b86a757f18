/*
 * Makes a view announce itself to accessibility services as a checkable CheckBox whose checked
 * state is the value fixed at construction, so showing a new state needs a new delegate. The super
 * call runs first, so the default node fields are filled before these three are overridden.
 */
package app.live;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;

public final class CheckedStateDelegate extends View.AccessibilityDelegate {
    public final boolean checked;

    public CheckedStateDelegate(boolean z) {
        this.checked = z;
    }

    @Override // android.view.View.AccessibilityDelegate
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
        accessibilityNodeInfo.setClassName(CheckBox.class.getName());
        accessibilityNodeInfo.setCheckable(true);
        accessibilityNodeInfo.setChecked(checked);
    }
}
