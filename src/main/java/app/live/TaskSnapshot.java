/*
 * Immutable record of an assistant request's status, inputs, credentials and revision, as
 * published by AssistantRepository. The constructor normalizes the label with
 * LiveHelpers.normalizeKey and trims the other text fields, turning null into empty.
 */
package app.live;

public final class TaskSnapshot {
    public final int status;
    public final String label;
    public final String query;
    public final String voice;
    public final String style;
    public final String language;
    public final String mode;
    public final String message;
    public final Credential request;
    public final Credential result;
    /**
     * Identifies the run that produced this snapshot; AssistantRepository compares it to drop
     * stale reports.
     */
    public final long revision;

    public TaskSnapshot(int status, String label, String query, String voice, String style, String language, String mode, String message, Credential request, Credential result, long revision) {
        this.status = status;
        this.label = LiveHelpers.normalizeKey(label);
        this.query = AssistantRepository.trimOrEmpty(query);
        this.voice = AssistantRepository.trimOrEmpty(voice);
        this.style = AssistantRepository.trimOrEmpty(style);
        this.language = AssistantRepository.trimOrEmpty(language);
        this.mode = AssistantRepository.trimOrEmpty(mode);
        this.message = AssistantRepository.trimOrEmpty(message);
        this.request = request;
        this.result = result;
        this.revision = revision;
    }

    public final boolean matches(String label, String query, String voice) {
        String normalizedLabel = LiveHelpers.normalizeKey(label);
        String normalizedQuery = AssistantRepository.trimOrEmpty(query);
        String normalizedVoice = AssistantRepository.trimOrEmpty(voice);
        // Arguments are normalized like the stored fields, and a blank label, query or voice never
        // matches, even against a snapshot whose fields are empty.
        return !normalizedLabel.isEmpty() && !normalizedQuery.isEmpty() && !normalizedVoice.isEmpty()
                && this.label.equals(normalizedLabel)
                && this.query.equals(normalizedQuery)
                && this.voice.equals(normalizedVoice);
    }
}
