/*
 * StatusEntry subtype; the constructor forwards code and fallbackMs unchanged.
 */
package app.live;

public final class ImportError extends StatusEntry {
  public ImportError(String code, int fallbackMs) {
    super(code, fallbackMs);
  }
}
