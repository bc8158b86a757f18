/*
 * Label text paired with whether it names the primary credential.
 */
package app.live;

public final class LabelFlag {
   public final String label;
   public final boolean primary;

   public LabelFlag(String label, boolean primary) {
      this.primary = primary;
      this.label = label;
   }
}
