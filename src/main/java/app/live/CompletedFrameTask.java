package app.live;

import android.util.Log;

import java.time.Instant;

import org.json.JSONException;

/** Sends the "completed" receipt of a gapless item once the ledger has recorded it. */
public final class CompletedFrameTask implements Runnable {
    public final LegacyGaplessEngine engine;
    public final GaplessTrack item;
    public final long actualPlayedMs;
    public final String receiptId;
    public final long completedAt;
    public final int queueDepth;
    public final long tailUnplayedMs;
    public final LedgerRecordData metrics;
    public final int kind;

    public CompletedFrameTask(LegacyGaplessEngine engine, GaplessTrack item, long actualPlayedMs, String receiptId,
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
        try {
            String frame = PlaybackProtocol.buildCompletedMessage(item.title, engine.source, item.subtitle, item.startMs,
                    item.endMs, item.token, actualPlayedMs, item.endOffset, receiptId,
                    Instant.ofEpochMilli(completedAt).toString(), queueDepth >= 0 ? Integer.valueOf(queueDepth) : null,
                    tailUnplayedMs >= 0L ? Long.valueOf(tailUnplayedMs) : null, metrics);
            PlatformEventRelay relay = engine.relay;
            if (relay != null) {
                relay.onUplinkFrame(frame);
            }
            engine.ledger.recordAttempt(item.token);
        } catch (JSONException e) {
            Log.w("LegacyGaplessPlaybackEngine", "Failed creating completed frame", e);
        }
    }
}
