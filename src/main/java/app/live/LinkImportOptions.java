/*
 * Bundle of link import text and three flags; a null text is stored as an empty string.
 */
package app.live;

public final class LinkImportOptions {

  public final String text;
  public final boolean enabled;
  public final boolean store;
  public final boolean useReady;

  public LinkImportOptions(String text, boolean enabled, boolean store, boolean useReady) {
    this.text = text == null ? "" : text;
    this.enabled = enabled;
    this.store = store;
    this.useReady = useReady;
  }
}
