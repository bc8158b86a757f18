/*
 * A record of one playback event. Its four strings are trimmed on construction, and it encodes to
 * a flat JSON object with one key per field.
 */
package app.live;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackEvidence {

    public final String kind;
    public final String audioEventId;
    public final String state;
    public final String checksumSha256;
    public final boolean accepted;
    public final boolean duplicate;
    public final boolean stale;

    public PlaybackEvidence(String kind, String audioEventId, String state, String checksum,
                     boolean accepted, boolean duplicate, boolean stale) {
        // kind must not be null, since trim is called on it directly; the other three strings go
        // through trimOrEmpty.
        this.kind = kind.trim();
        this.audioEventId = PlaybackAttemptLedger.trimOrEmpty(audioEventId);
        this.state = PlaybackAttemptLedger.trimOrEmpty(state);
        this.checksumSha256 = PlaybackAttemptLedger.trimOrEmpty(checksum);
        this.accepted = accepted;
        this.duplicate = duplicate;
        this.stale = stale;
    }

    public final JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("kind", this.kind)
                    .put("audioEventId", this.audioEventId)
                    .put("state", this.state)
                    .put("checksumSha256", this.checksumSha256)
                    .put("accepted", this.accepted)
                    .put("duplicate", this.duplicate)
                    .put("stale", this.stale);
        } catch (JSONException e) {
            // put declares JSONException, which this rethrows as an unchecked
            // IllegalStateException so callers need no checked handling.
            throw new IllegalStateException("Could not encode playback evidence.", e);
        }
    }
}
