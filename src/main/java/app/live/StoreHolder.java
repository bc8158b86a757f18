/*
 * Wraps one UsageLimit, given at construction, in a final field.
 */
package app.live;

public final class StoreHolder {
  public final UsageLimit store;

  public StoreHolder(UsageLimit result) {
    store = result;
  }
}
