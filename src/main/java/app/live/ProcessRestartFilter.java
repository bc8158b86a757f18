/*
 * Selects playback records that were aborted with the reason process_restart and that belong to a
 * given session and run. The session matches when the trimmed session key equals the record's
 * sessionId or, with the fallback flag set, when last equals its deviceSessionId. The trimmed
 * secondary key must then equal runId. Every other record fails.
 */
package app.live;

import java.util.function.Predicate;

public final class ProcessRestartFilter implements Predicate {
    public final String sessionKey;
    public final boolean primaryKey;
    public final String last;
    public final String secondaryKey;

    public ProcessRestartFilter(String sessionKey, String last, String secondaryKey, boolean primaryKey) {
        this.sessionKey = sessionKey;
        this.primaryKey = primaryKey;
        this.last = last;
        this.secondaryKey = secondaryKey;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        PlaybackRecord playbackRecord = (PlaybackRecord) obj;
        if (playbackRecord.aborted && "process_restart".equals(playbackRecord.abortReason)) {
            // A different session only matches when the device session fallback is enabled
            if (!GaplessLedger.trimOrEmpty(this.sessionKey).equals(playbackRecord.sessionId)) {
                if (!this.primaryKey) {
                    return false;
                }
                // last is compared untrimmed and must be non-null once the fallback is on, or
                // equals throws NullPointerException.
                if (!this.last.equals(playbackRecord.deviceSessionId)) {
                    return false;
                }
            }
            if (GaplessLedger.trimOrEmpty(this.secondaryKey).equals(playbackRecord.runId)) {
                return true;
            }
        }
        return false;
    }
}
