/*
 * Holds a gate chosen by kind, a copy-on-write set for kind 1 or a one-count latch otherwise, plus
 * a volatile result visible across threads.
 */
package app.live;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

public final class SyncHandle {
   public final Object gate;
   public volatile Object result;

   public SyncHandle(int kind) {
      switch (kind) {
         case 1:
            this.gate = new CopyOnWriteArraySet();
            return;
         default:
            this.gate = new CountDownLatch(1);
      }
   }
}
