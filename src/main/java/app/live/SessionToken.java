/*
 * Pairs a token string, never null, with a timestamp and sequence number. closing is volatile so
 * other threads see it once set.
 */
package app.live;

public final class SessionToken {
  public final long timestamp;
  public final String token;
  public final long sequence;
  public boolean active;
  public volatile boolean closing;

  public SessionToken(long timestamp, String token, long sequence, boolean active) {
    this.timestamp = timestamp;
    this.token = token == null ? "" : token;
    this.sequence = sequence;
    this.active = active;
  }
}
