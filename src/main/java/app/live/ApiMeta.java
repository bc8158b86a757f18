package app.live;

/**
 * The reference script of a slot as loaded: the raw JSON (kept in the cache), the saved script
 * (null before the first save), the id of a candidate waiting for review (hint, "" when none),
 * whether the script is older than the slot's goods (stale), when it was saved (text) and whether
 * the slot is live, which locks the editor, and the id of a generation still running
 * (generationId, "" when none).
 */
public final class ApiMeta {
    public final String json;
    public final Object body;
    public final Object hint;
    public final boolean stale;
    public final Object text;
    public final boolean liveLocked;
    public final String generationId;

    public ApiMeta(String json, Object body, String hint, boolean stale, String text, boolean liveLocked,
            String generationId) {
        this.json = json;
        this.body = body;
        this.hint = hint;
        this.stale = stale;
        this.text = text;
        this.liveLocked = liveLocked;
        this.generationId = generationId;
    }
}
