/*
 * Tracks a run of identical consecutive inputs and spaces out repeat reactions. While the input
 * stays identical, due times widen; a different input ends the run and resets all three fields.
 * Each call returns a RepeatDecision.
 */
package app.live;

public final class RepeatLimiter { public long since ; public int count ;  public boolean active;   public final RepeatDecision update(long currentTimeMillis, boolean isIdenticalLatest ){
           if (isIdenticalLatest) {
               if (!active) {
                   active = true;
                   since = currentTimeMillis;
                   count = 1;
                   return new RepeatDecision(true, true, false);
               }
               // Due times are measured from the run's start. Count 1 is due at since+60000; count
               // 2 at since+60000+180000 = since+240000; count 3 at since+420000. A call before
               // the due time returns NONE.
               long nextDue =since;
               if (count > 0) {
                   if (count == 1) {
                       nextDue += 60000L;
                   } else {
                       nextDue += 60000L + (long)(count - 1) * 180000L;
                   }
               }
               if (currentTimeMillis >= nextDue) {
                   count ++;
                   return new RepeatDecision(false, true, false);
               }
               return RepeatDecision.NONE;
           }
           if (active) {
               active = false;
               since = 0;
               count = 0;
               return new RepeatDecision(false, false, true);
           }
           return RepeatDecision.NONE;
       }
}
