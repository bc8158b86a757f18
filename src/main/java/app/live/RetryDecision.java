/*
 * Value that pairs a retry kind code with a reason string; equals, hashCode and toString all use
 * both.
 */
package app.live;

import java.util.Objects;

public final class RetryDecision {
   public final int kind;
   public final String reason;

   public RetryDecision(String reason, int kind) {
      this.kind = kind;
      this.reason = reason;
   }

   @Override
   public boolean equals(Object object) {
      if (this == object) {
         return true;
      } else if (object != null && RetryDecision.class == object.getClass()) {
         RetryDecision decision = (RetryDecision)object;
         return this.kind == decision.kind && this.reason.equals(decision.reason);
      } else {
         return false;
      }
   }

   /**
    * Kind 0 hashes as null and any other kind as kind minus 1, so equal kinds still hash equally.
    */
   @Override
   public int hashCode() {
      Integer ordinal;
      if (this.kind == 0) {
         ordinal = null;
      } else {
         int kind = this.kind;
         ordinal = kind - 1;
      }

      return Objects.hash(ordinal, this.reason);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder().append("Decision{");
      String kindName;
      // Kinds 1 to 3 print as their names and any other kind prints "null". Example: kind 3 builds
      // the prefix Decision{RELOGIN, ' which is passed with the reason and "'}" to
      // KeyBuilder.build.
      switch (this.kind) {
         case 1:
            kindName = "RETRY_LATER";
            break;
         case 2:
            kindName = "DEVICE_RESUME_THEN_RETRY";
            break;
         case 3:
            kindName = "RELOGIN";
            break;
         default:
            kindName = "null";
      }

      return KeyBuilder.build(builder.append(kindName).append(", '"), this.reason, "'}");
   }
}
