package app.live;

/**
 * Outcome of a request: two flags and an optional payload.
 */
public final class RequestResult {
  public final boolean success;
  public final boolean terminal;
  public final Object payload;

  /**
   * payload is stored as given and may be null.
   */
  public RequestResult(boolean success, boolean terminal, Object payload) {
    this.success = success;
    this.terminal = terminal;
    this.payload = payload;
  }

  // The last flag is accepted but not stored.
  public RequestResult(boolean success, RequestPayload payload, boolean terminal, boolean movedChannel) {
    // The argument order differs from the other constructor: payload comes second here.
    this.success = success;
    this.payload = payload;
    this.terminal = terminal;
  }
}
