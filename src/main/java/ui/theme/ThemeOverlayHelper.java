/*
 * Returns a context themed for a view's overlay style. It reads an overlay theme from the view's
 * attributes or default style, wraps the context in a ThemedContextWrapper with that theme, and
 * then applies any theme set on the view itself. The base context comes back unchanged when no
 * overlay is found or when it already carries the same overlay.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import themes.ThemedContextWrapper;

public abstract class ThemeOverlayHelper {
   public static final int[] themeAttrs = new int[]{android.R.attr.theme, 2130969632};
   public static final int[] styleAttrs = new int[]{2130969304};

   public static Context wrapContextWithStyle(Context baseContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      Context wrappedContext = baseContext;
      TypedArray a = baseContext.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
      // 0 means no overlay theme was found in attrs, defStyleAttr or defStyleRes.
      final int themeResId = a.getResourceId(0, 0);
      a.recycle();
      boolean isAlreadyOverlaid = false;
      // Skipping a wrapper that already has the same theme keeps repeated calls from nesting
      // identical wrappers.
      if (baseContext instanceof ThemedContextWrapper) {
         ThemedContextWrapper ctw = (ThemedContextWrapper)baseContext;
         if (ctw.themeResource == themeResId) {
            isAlreadyOverlaid = true;
         }
      }

      if (themeResId != 0 && !isAlreadyOverlaid) {
         ThemedContextWrapper newContext = new ThemedContextWrapper(baseContext, themeResId);
         // Only attrs are read here, with no default style, so these themes count only when set on
         // the view's own attributes.
         TypedArray ta = baseContext.obtainStyledAttributes(attrs, themeAttrs);
         int themeId = ta.getResourceId(0, 0);
         int appThemeId = ta.getResourceId(1, 0);
         ta.recycle();
         // android:theme wins over the second attribute. Example: with android:theme 0 and the
         // second attribute set, the second one is applied. Forcing the style lets its values
         // replace those of the overlay.
         int idToApply = themeId != 0 ? themeId : appThemeId;
         if (idToApply != 0) {
            newContext.getTheme().applyStyle(idToApply, true);
         }

         wrappedContext = newContext;
      }

      return wrappedContext;
   }
}
