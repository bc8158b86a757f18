/*
 * Normalizes import input: source and text are trimmed, a null source becomes empty, and any
 * origin other than picked becomes manual.
 */
package app.live;

    public final class ImportParams {
    public final String source;
    public final String text;
    public final String origin;

    public ImportParams(String source, String text, String origin) {
        this.source = source == null ? "" : source.trim();
        this.text = text.trim();
        this.origin = "picked".equals(origin) ? "picked" : "manual";
    }
}
