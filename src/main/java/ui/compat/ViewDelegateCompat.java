/*
 * Base for per-view properties that are written through a subclass method from a minimum API level
 * upward, and stored as a view tag below that level. setValueOnView picks the path. The tag path
 * also makes sure the view has a compatibility accessibility delegate before the tag is written.
 * The default constructor creates the shared DecorViewWrapper instance once if it is absent.
 */
package ui.compat;

import android.os.Build;
import android.view.View;

import java.nio.ByteBuffer;

import decor.DecorViewWrapper;

public abstract class ViewDelegateCompat {
   public int minApiLevel;
   public int tagKey;
   public Object tagValueClass;
   public int eventType;

   /**
    * Only the first construction creates the shared static instance; later constructions reuse it.
    */
   public ViewDelegateCompat() {
      if (DecorViewWrapper.instance == null) {
         DecorViewWrapper.instance = new DecorViewWrapper(9);
      }
   }

   /**
    * Reads a 16-bit value from the ByteBuffer held in tagValueClass at index plus minApiLevel, and
    * returns 0 for any index at or beyond eventType. Example: index 2 with minApiLevel 4 reads
    * offset 6.
    */
   public int readShortAt(int index) {
      return index < this.eventType ? ((ByteBuffer)this.tagValueClass).getShort(index + this.minApiLevel) : 0;
   }

   public abstract Object getTagValue(View view);

   public void setValueOnView(View view, Object value) {
      // At or above minApiLevel the subclass writes the value; below it, the tag path runs.
      if (Build.VERSION.SDK_INT >= this.minApiLevel) {
         this.setTagValue(view, value);
      } else {
         Object currentValue;
         if (Build.VERSION.SDK_INT >= this.minApiLevel) {
            currentValue = this.getTagValue(view);
         } else {
            // The current value is the tag at tagKey, treated as null when it is not an instance
            // of the class held in tagValueClass.
            currentValue = view.getTag(this.tagKey);
            if (!((Class)this.tagValueClass).isInstance(currentValue)) {
               currentValue = null;
            }
         }
         // The delegate and the tag change only when valuesMatch returns true for the current and
         // new values.
         if (this.valuesMatch(currentValue, value)) {
            View.AccessibilityDelegate delegate = TagRegistry.getAccessibilityDelegate(view);
            CompatDelegate compat;
            // An existing DelegateAdapter's compat delegate is reused, any other platform delegate
            // is wrapped, and a view without a delegate gets a new CompatDelegate.
            if (delegate == null) {
               compat = null;
            } else if (delegate instanceof DelegateAdapter) {
               compat = ((DelegateAdapter)delegate).compat;
            } else {
               compat = new CompatDelegate(delegate);
            }

            if (compat == null) {
               compat = new CompatDelegate();
            }

            // The delegate is installed before the tag is written, and eventType is then passed to
            // setImportantForAccessibility.
            TagRegistry.setAccessibilityDelegate(view, compat);
            view.setTag(this.tagKey, value);
            TagRegistry.setImportantForAccessibility(view, this.eventType);
         }
      }
   }

   public abstract void setTagValue(View view, Object value);

   public abstract boolean valuesMatch(Object currentValue, Object value);

   // Skips the decor wrapper setup done by the default constructor.
   public ViewDelegateCompat(int ignored) {}
}
