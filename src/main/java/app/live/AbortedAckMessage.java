/*
 * Status entry of kind "aborted_ack" that also carries a reason string.
 */
package app.live;

public final class AbortedAckMessage extends StatusEntry {
    public final String reason;

    public AbortedAckMessage(String str, int i) {
        super("aborted_ack", i);
        this.reason = str;
    }
}
