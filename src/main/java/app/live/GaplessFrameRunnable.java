/*
 * Both branches run the same steps and differ only in which engine fields supply the message
 * source and the listener. Each builds an aborted message from the track's title, subtitle, range
 * and token plus the frame id, key, ISO timestamp, flags and ledger data. It forwards the message
 * to the listener if one is set, then records an attempt for the track token in the engine's
 * ledger. A JSONException while building logs a warning and skips both the send and the ledger
 * record.
 */
package app.live;

import android.util.Log;

import java.time.Instant;

import org.json.JSONException;

// Builds an aborted frame, sends it through the gapless or legacy playback
// engine's listener and records the attempt.
public final class GaplessFrameRunnable implements Runnable {
    /**
     * 0 selects GaplessPlaybackEngine and any other value selects LegacyGaplessEngine. engine
     * must be of the matching class, or run() throws ClassCastException.
     */
    public final int kind;
    public final AudioEngine engine;
    public final GaplessTrack config;
    public final String frameId;
    public final String frameKey;
    /**
     * Epoch milliseconds. run() formats it as an ISO-8601 instant string; for example, 0 becomes
     * 1970-01-01T00:00:00Z.
     */
    public final long timestamp;
    public final int flags;
    public final LedgerRecordData payload;

    public GaplessFrameRunnable(AudioEngine audioEngine, GaplessTrack gaplessTrack, String str, String str2, long j, int i, LedgerRecordData authLedger5, int i2) {
        this.kind = i2;
        this.engine = audioEngine;
        this.config = gaplessTrack;
        this.frameId = str;
        this.frameKey = str2;
        this.timestamp = j;
        this.flags = i;
        this.payload = authLedger5;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GaplessPlaybackEngine gaplessPlaybackEngine = (GaplessPlaybackEngine) this.engine;
                GaplessTrack gaplessTrack = this.config;
                String str = this.frameId;
                String str2 = this.frameKey;
                long j = this.timestamp;
                int i = this.flags;
                LedgerRecordData authLedger5 = this.payload;
                // Throws NullPointerException here if engine is null, before any frame is built.
                gaplessPlaybackEngine.getClass();
                try {
                    // The second argument is this engine's onAuthorize field. The legacy branch
                    // passes its source field in the same position.
                    String frame = PlaybackProtocol.buildAbortedMessage(gaplessTrack.title, gaplessPlaybackEngine.onAuthorize, gaplessTrack.subtitle, gaplessTrack.startMs, gaplessTrack.endMs, gaplessTrack.token, str, str2, Instant.ofEpochMilli(j).toString(), i, authLedger5);
                    PlatformEventRelay relay = gaplessPlaybackEngine.listener;
                    // With no listener the frame is not delivered, but the attempt below is still
                    // recorded.
                    if (relay != null) {
                        relay.onUplinkFrame(frame);
                    }
                    // Recorded only after the message is built, so a build failure leaves the
                    // ledger untouched.
                    gaplessPlaybackEngine.ledger.recordAttempt(gaplessTrack.token);
                    return;
                } catch (JSONException e) {
                    Log.w("GaplessPlaybackEngine", "Failed creating aborted frame", e);
                    return;
                }
            default:
                LegacyGaplessEngine gaplessPlaybackEngine2 = (LegacyGaplessEngine) this.engine;
                GaplessTrack gaplessTrack2 = this.config;
                String str3 = this.frameId;
                String str4 = this.frameKey;
                long j2 = this.timestamp;
                int i2 = this.flags;
                LedgerRecordData authLedger52 = this.payload;
                gaplessPlaybackEngine2.getClass();
                try {
                    String frame2 = PlaybackProtocol.buildAbortedMessage(gaplessTrack2.title, gaplessPlaybackEngine2.source, gaplessTrack2.subtitle, gaplessTrack2.startMs, gaplessTrack2.endMs, gaplessTrack2.token, str3, str4, Instant.ofEpochMilli(j2).toString(), i2, authLedger52);
                    PlatformEventRelay relay2 = gaplessPlaybackEngine2.relay;
                    if (relay2 != null) {
                        relay2.onUplinkFrame(frame2);
                    }
                    gaplessPlaybackEngine2.ledger.recordAttempt(gaplessTrack2.token);
                    return;
                } catch (JSONException e2) {
                    // Uses its own log tag, so warnings from the two engines can be told apart.
                    Log.w("LegacyGaplessPlaybackEngine", "Failed creating aborted frame", e2);
                    return;
                }
        }
    }
}
