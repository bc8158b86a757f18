/*
 * Pairs a view with a mutable position index.
 */
package app.live;

import android.view.View;

public final class ViewHolder {
   public final View view;
   public int position;

   public ViewHolder(View view, int position) {
      this.view = view;
      this.position = position;
   }
}
