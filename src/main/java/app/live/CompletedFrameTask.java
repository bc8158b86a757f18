package app.live;

import android.util.Log;

import java.time.Instant;

import org.json.JSONException;

/**
 * Sends the "completed" receipt of a gapless item once the ledger has recorded it. Kind 0 sends it
 * through a GaplessPlaybackEngine and any other kind through a LegacyGaplessEngine.
 */
public final class CompletedFrameTask implements Runnable {
    public final AudioEngine engine;
    public final GaplessTrack item;
    public final long actualPlayedMs;
    public final String receiptId;
    public final long completedAt;
    public final int queueDepth;
    public final long tailUnplayedMs;
    public final LedgerRecordData metrics;
    public final int kind;

    public CompletedFrameTask(AudioEngine engine, GaplessTrack item, long actualPlayedMs, String receiptId,
                              long completedAt, int queueDepth, long tailUnplayedMs, LedgerRecordData metrics, int kind) {
        this.engine = engine;
        this.item = item;
        this.actualPlayedMs = actualPlayedMs;
        this.receiptId = receiptId;
        this.completedAt = completedAt;
        this.queueDepth = queueDepth;
        this.tailUnplayedMs = tailUnplayedMs;
        this.metrics = metrics;
        this.kind = kind;
    }

    @Override
    public final void run() {
        boolean gapless = kind == 0;
        String source = gapless ? ((GaplessPlaybackEngine) engine).onAuthorize : ((LegacyGaplessEngine) engine).source;
        PlatformEventRelay relay = gapless ? ((GaplessPlaybackEngine) engine).listener : ((LegacyGaplessEngine) engine).relay;
        GaplessLedger ledger = gapless ? ((GaplessPlaybackEngine) engine).ledger : ((LegacyGaplessEngine) engine).ledger;
        try {
            String frame = PlaybackProtocol.buildCompletedMessage(item.title, source, item.subtitle, item.startMs,
                    item.endMs, item.token, actualPlayedMs, item.endOffset, receiptId,
                    Instant.ofEpochMilli(completedAt).toString(), queueDepth >= 0 ? Integer.valueOf(queueDepth) : null,
                    tailUnplayedMs >= 0L ? Long.valueOf(tailUnplayedMs) : null, metrics);
            if (relay != null) {
                relay.onUplinkFrame(frame);
            }
            ledger.recordAttempt(item.token);
        } catch (JSONException e) {
            Log.w(gapless ? "GaplessPlaybackEngine" : "LegacyGaplessPlaybackEngine", "Failed creating completed frame", e);
        }
    }
}
