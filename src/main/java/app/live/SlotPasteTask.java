/*
 * Runnable posted for the slot paste screen, with its action fixed at construction. Action 0
 * starts the activity's background load, and every other action closes the activity.
 */
package app.live;

import com.obtaza.ailive.SlotPasteActivity;

public final class SlotPasteTask implements Runnable {
   public final int action;
   public final SlotPasteActivity activity;

   public SlotPasteTask(SlotPasteActivity activity, int i) {
      this.action = i;
      this.activity = activity;
   }

   @Override
   public final void run() {
      int i = this.action;
      SlotPasteActivity host = this.activity;
      switch (i) {
         case 0:
            int revision = SlotPasteActivity.INITIAL_REVISION;
            host.loadInBackground();
            break;
         default:
            host.finish();
      }
   }
}
