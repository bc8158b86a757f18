/*
 * Mutable holder of two playback control records plus flags, with a field-by-field record
 * comparison and a builder for a recovery result.
 */
package app.live;

public final class RequestState {
    public PlaybackControlRecord current;
    public boolean enabled;
    public String label;
    public String name;
    public PlaybackControlRecord previous;
    public boolean ready;

    public static boolean sameConfig(PlaybackControlRecord playbackControlRecord, PlaybackControlRecord playbackControlRecord2) {
        // Numeric fields are compared with == and string fields with equals, so the first record's
        // sessionId, runId, controlType and reasonCode must be non-null.
        return playbackControlRecord.code == playbackControlRecord2.code && playbackControlRecord.sessionEpoch == playbackControlRecord2.sessionEpoch && playbackControlRecord.subscriberEpoch == playbackControlRecord2.subscriberEpoch && playbackControlRecord.controlSeq == playbackControlRecord2.controlSeq && playbackControlRecord.sessionId.equals(playbackControlRecord2.sessionId) && playbackControlRecord.runId.equals(playbackControlRecord2.runId) && playbackControlRecord.controlType.equals(playbackControlRecord2.controlType) && playbackControlRecord.reasonCode.equals(playbackControlRecord2.reasonCode);
    }

    public final DraftRecoveryStore buildResult() {
        // Returns null unless current is set, both flags are true and name is non-empty; once the
        // first three checks pass, name must be non-null or isEmpty throws.
        if (this.current != null && this.ready && this.enabled && !this.name.isEmpty()) {
            return new DraftRecoveryStore(this.current, 7, this.name);
        }
        return null;
    }
}
