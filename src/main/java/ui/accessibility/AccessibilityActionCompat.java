/*
 * Wraps platform AccessibilityNodeInfo.AccessibilityAction objects together with an id, an
 * optional argument class and requirements. It builds a table of standard actions once, when the
 * class loads. An action given no platform object gets one created from its id and label, so
 * equality, hashing and getId all rely on that platform object. Some entries depend on the API
 * level: below the level that introduced an action, the wrapper builds its own action from the
 * resource id.
 */
package ui.accessibility;

import ui.compat.ScrollDirectionApi;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityActionCompat {
   public static final AccessibilityActionCompat ACTION_CLICK;
   public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;
   public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
   public static final AccessibilityActionCompat ACTION_EXPAND;
   public static final AccessibilityActionCompat ACTION_COLLAPSE;
   public static final AccessibilityActionCompat ACTION_DISMISS;
   public static final AccessibilityActionCompat ACTION_SCROLL_UP;
   public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
   /**
    * The id given at construction; toString uses it to look up a name, while equals and hashCode
    * ignore it.
    */
   public final int actionId;
   /**
    * Never null after construction, because the constructor creates an action when none is passed.
    */
   public final Object platformAction;
   /**
    * The class passed with the action, such as SetSelectionAction for id 131072; null for actions
    * given none.
    */
   public final Class viewClass;
   /**
    * Null for every action built in the static block.
    */
   public final ActionRequirements requirements;

   // Only some of the standard actions are kept in fields.
   static {
      // The first 22 entries use single-bit ids from 1 up to 2097152, and the constructor builds
      // each one's platform action with no label.
      new AccessibilityActionCompat(1);
      new AccessibilityActionCompat(2);
      new AccessibilityActionCompat(4);
      new AccessibilityActionCompat(8);
      ACTION_CLICK = new AccessibilityActionCompat(16);
      new AccessibilityActionCompat(32);
      new AccessibilityActionCompat(64);
      new AccessibilityActionCompat(128);
      new AccessibilityActionCompat(256, MovementGranularityAction.class);
      new AccessibilityActionCompat(512, MovementGranularityAction.class);
      new AccessibilityActionCompat(1024, HtmlNavigationAction.class);
      new AccessibilityActionCompat(2048, HtmlNavigationAction.class);
      ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(4096);
      ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(8192);
      new AccessibilityActionCompat(16384);
      new AccessibilityActionCompat(32768);
      new AccessibilityActionCompat(65536);
      new AccessibilityActionCompat(131072, SetSelectionAction.class);
      ACTION_EXPAND = new AccessibilityActionCompat(262144);
      ACTION_COLLAPSE = new AccessibilityActionCompat(524288);
      ACTION_DISMISS = new AccessibilityActionCompat(1048576);
      new AccessibilityActionCompat(2097152, SetTextAction.class);
      // From here on the platform supplies the action object and the id comes from an android.R.id
      // resource, so equality follows the platform object.
      int sdkInt = Build.VERSION.SDK_INT;
      new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN,
            android.R.id.accessibilityActionShowOnScreen, null, null, null);
      new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION,
            android.R.id.accessibilityActionScrollToPosition, null, null, ScrollToPositionAction.class);
      ACTION_SCROLL_UP = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP,
            android.R.id.accessibilityActionScrollUp, null, null, null);
      new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT,
            android.R.id.accessibilityActionScrollLeft, null, null, null);
      ACTION_SCROLL_DOWN = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN,
            android.R.id.accessibilityActionScrollDown, null, null, null);
      new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT,
            android.R.id.accessibilityActionScrollRight, null, null, null);
      // Below API 29 null is passed, so the constructor builds a fresh action from the resource id
      // with a null label. The tooltip, press-and-hold, IME, drag, text-suggestion and
      // scroll-in-direction entries follow the same pattern with thresholds 28, 30, 32, 33 and 34.
      new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP : null,
            android.R.id.accessibilityActionPageUp, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN : null,
            android.R.id.accessibilityActionPageDown, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT : null,
            android.R.id.accessibilityActionPageLeft, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT : null,
            android.R.id.accessibilityActionPageRight, null, null, null);
      new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK,
            android.R.id.accessibilityActionContextClick, null, null, null);
      new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS,
            android.R.id.accessibilityActionSetProgress, null, null, SetProgressAction.class);
      new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW,
            android.R.id.accessibilityActionMoveWindow, null, null, MoveWindowAction.class);
      new AccessibilityActionCompat(sdkInt >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP : null,
            android.R.id.accessibilityActionShowTooltip, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP : null,
            android.R.id.accessibilityActionHideTooltip, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD : null,
            android.R.id.accessibilityActionPressAndHold, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER : null,
            android.R.id.accessibilityActionImeEnter, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null,
            android.R.id.accessibilityActionDragStart, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null,
            android.R.id.accessibilityActionDragDrop, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null,
            android.R.id.accessibilityActionDragCancel, null, null, null);
      new AccessibilityActionCompat(sdkInt >= 33 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null,
            android.R.id.accessibilityActionShowTextSuggestions, null, null, null);
      // The API 34 action comes from ScrollDirectionApi.getScrollInDirection instead of a field
      // read.
      new AccessibilityActionCompat(sdkInt >= 34 ? ScrollDirectionApi.getScrollInDirection() : null,
            android.R.id.accessibilityActionScrollInDirection, null, null, null);
   }

   /**
    * Delegates with a null platform action, label, requirements and argument class, so a platform
    * action is built from the id alone.
    */
   public AccessibilityActionCompat(int actionId) {
      this(null, actionId, null, null, null);
   }

   public AccessibilityActionCompat(int actionId, Class viewClass) {
      this(null, actionId, null, null, viewClass);
   }

   /**
    * platformAction may be any object, but getId and toString cast it to AccessibilityAction, so
    * it must be one.
    */
   public AccessibilityActionCompat(Object platformAction, int actionId, String label, ActionRequirements requirements, Class viewClass) {
      super();
      this.actionId = actionId;
      this.requirements = requirements;
      // Without a platform object, one is created from actionId and label; a null label gives an
      // unlabeled action.
      if (platformAction == null) {
         this.platformAction = new AccessibilityNodeInfo.AccessibilityAction(actionId, label);
      } else {
         this.platformAction = platformAction;
      }
      this.viewClass = viewClass;
   }

   /**
    * Reads the id from the platform object rather than from actionId.
    */
   public final int getId() {
      return ((AccessibilityNodeInfo.AccessibilityAction)this.platformAction).getId();
   }

   /**
    * Only the platform actions are compared, so two wrappers that differ in actionId, viewClass or
    * requirements are still equal when their platform actions are equal.
    */
   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      } else if (!(other instanceof AccessibilityActionCompat)) {
         return false;
      } else {
         Object otherAction = ((AccessibilityActionCompat)other).platformAction;
         Object ownAction = this.platformAction;
         if (ownAction == null) {
            if (otherAction != null) {
               return false;
            }
         } else if (!ownAction.equals(otherAction)) {
            return false;
         }

         return true;
      }
   }

   /**
    * Hashes the same single field that equals compares, keeping equal wrappers in the same hash
    * bucket; 0 when it is null.
    */
   public final int hashCode() {
      Object action = this.platformAction;
      return action != null ? action.hashCode() : 0;
   }

   /**
    * Example: an id whose name lookup gives ACTION_UNKNOWN and whose action is labeled "Share"
    * prints "AccessibilityActionCompat: Share"; with a null label it prints
    * "AccessibilityActionCompat: ACTION_UNKNOWN".
    */
   public final String toString() {
      StringBuilder builder = new StringBuilder("AccessibilityActionCompat: ");
      String name = NodeInfoCompat.getActionName(this.actionId);
      if (name.equals("ACTION_UNKNOWN")) {
         AccessibilityNodeInfo.AccessibilityAction action = (AccessibilityNodeInfo.AccessibilityAction)this.platformAction;
         if (action.getLabel() != null) {
            name = action.getLabel().toString();
         }
      }

      return builder.append(name).toString();
   }
}
