/*
 * Adapts a VirtualViewHelper to the platform AccessibilityNodeProvider, so accessibility services
 * can query and act on the virtual views the helper describes. Node lookups unwrap the
 * NodeInfoCompat that the helper returns, and actions are forwarded unchanged.
 */
package ui.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

import widget.VirtualViewHelper;

public final class ExploreByTouchProvider extends AccessibilityNodeProvider {
   public final VirtualViewHelper helper;

   public ExploreByTouchProvider(VirtualViewHelper helper) {
      this.helper = helper;
   }

   public final void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
      this.helper.getClass();
   }

   public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
      NodeInfoCompat node = this.helper.getVirtualNode(virtualViewId);
      // Returns null when the helper has no node for the id; otherwise returns the platform node
      // held in NodeInfoCompat.info.
      return node == null ? null : node.info;
   }

   public final List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
      this.helper.getClass();
      // Text search is not served here: every query gets null.
      return null;
   }

   public final AccessibilityNodeInfo findFocus(int focus) {
      NodeInfoCompat node = this.helper.getFocusedNode(focus);
      // The same unwrapping is applied to the node holding the requested kind of focus.
      return node == null ? null : node.info;
   }

   public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
      // The helper's boolean tells the platform whether the action was handled.
      return this.helper.performVirtualAction(virtualViewId, action, arguments);
   }
}
