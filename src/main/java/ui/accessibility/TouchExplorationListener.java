/*
 * Reacts to the platform's touch exploration toggle for a dropdown by changing whether the
 * holder's view is important for accessibility. Equality and hashing follow the wrapped
 * RowCallback, so two listeners built around equal delegates count as the same listener.
 */
package ui.accessibility;

import dropdown.DropdownHolder;
import dropdown.RowCallback;
import textutil.InputTypeUtils;

import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
   public final RowCallback delegate;

   public TouchExplorationListener(RowCallback delegate) {
      this.delegate = delegate;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         boolean result;
         if (other instanceof TouchExplorationListener) {
            TouchExplorationListener lhs = (TouchExplorationListener)other;
            RowCallback ownDelegate = this.delegate;
            RowCallback otherDelegate = lhs.delegate;
            if (ownDelegate.equals(otherDelegate)) {
               return true;
            }
         }

         result = false;
         return result;
      }
   }

   public final int hashCode() {
      return this.delegate.hashCode();
   }

   public final void onTouchExplorationStateChanged(boolean enabled) {
      RowCallback callback = this.delegate;
      // The delegate's holder must be a DropdownHolder; it is cast without a check.
      DropdownHolder holder = (DropdownHolder)callback.holder;
      AutoCompleteTextView v = holder.autoCompleteView;
      // Only a non-editable auto-complete field is changed. With exploration on, the holder view
      // gets IMPORTANT_FOR_ACCESSIBILITY_NO (2), otherwise YES (1). A missing or editable field
      // leaves the view untouched.
      if (v != null && !InputTypeUtils.isEditable(v)) {
         holder.view.setImportantForAccessibility(enabled ? 2 : 1);
      }

   }
}
