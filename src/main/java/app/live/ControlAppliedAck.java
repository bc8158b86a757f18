/*
 * Status entry of type "control_applied_ack" for one request id, carrying the apply time and
 * whether the control was applied or retried.
 */
package app.live;

public final class ControlAppliedAck extends StatusEntry {
   public final long appliedAt;
   public final boolean applied;
   public final boolean retried;

   public ControlAppliedAck(int requestId, long appliedAt, boolean applied, boolean retried) {
      super("control_applied_ack", requestId);
      this.appliedAt = appliedAt;
      this.applied = applied;
      this.retried = retried;
   }
}
