package app.live;

/**
 * A slot's saved reference script as the backend sends it (the "script" object of
 * GET …/reference-script): its text, when it was saved and its version, which a save sends back
 * as the version it was based on.
 */
public final class ScriptDocument {
    public final String content;
    public final String label;
    public final int version;

    public ScriptDocument(String content, String label, int version) {
        this.content = content;
        this.label = label;
        this.version = version;
    }
}
