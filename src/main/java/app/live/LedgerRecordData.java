/*
 * Immutable carrier of one play's evidence, normalized once in the full constructor, which the
 * shorter constructor delegates to with defaults for the last five values. completionSource is
 * limited to the names in PlaybackProtocol.RESERVED_NAMES, and the output drain is kept only for
 * recovered starts. GaplessLedger.copyRecordFields later copies most fields onto a PlaybackRecord,
 * trimming and clamping again, but it does not copy startedAt, completedAt, recoveredStart or
 * assumedOutputDrainMs.
 */
package app.live;

/**
 * Carries the playback evidence that is copied onto a {@link PlaybackRecord}.
 */
public final class LedgerRecordData {
    /**
     * All strings are trimmed, null becoming "". Some durations are clamped at zero, and other
     * numbers are kept as given.
     */
    public final String playerInstanceId;
    public final String callbackPlayerInstanceId;
    public final String currentPlayerInstanceId;
    /**
     * startedAt and completedAt are stored as trimmed text only; nothing here parses them or
     * checks their order.
     */
    public final String startedAt;
    public final String completedAt;
    /**
     * Clamped at zero here and again by copyRecordFields, so a value of -40 reaches the
     * PlaybackRecord as 0.
     */
    public final long actualPlayedMs;
    public final long decodedDurationMs;
    public final boolean chainedStart;
    public final long playerPositionMs;
    public final long monotonicPlayedMs;
    public final String playedMsBasis;
    public final String transitionKind;
    public final String handoverFromPlayId;
    public final long handoverGapMs;
    public final long designedBreathMs;
    public final long underrunExcessMs;
    public final long targetNaturalPauseMs;
    public final long builtInBoundarySilenceMs;
    public final long leadingSilenceMs;
    public final long trailingSilenceMs;
    public final long internalPauseCount;
    public final long internalPauseP50Ms;
    public final long internalPauseP95Ms;
    public final long internalPauseMaxMs;
    public final String lateChain;
    public final String lateChainFallbackReason;
    public final String completionSource;
    public final boolean recoveredStart;
    /**
     * Either -1, meaning no drain was assumed, or a value from 0 to 10000.
     */
    public final long assumedOutputDrainMs;
    /**
     * Builds a record with no error: empty error strings, recoveredStart false and a retry delay of -1.
     */
    public LedgerRecordData(String playerInstanceId,
                     String callbackPlayerInstanceId,
                     String currentPlayerInstanceId,
                     String startedAt,
                     String completedAt,
                     long actualPlayedMs,
                     long decodedDurationMs,
                     boolean chainedStart,
                     long playerPositionMs,
                     long monotonicPlayedMs,
                     String playedMsBasis,
                     String transitionKind,
                     String handoverFromPlayId,
                     long handoverGapMs,
                     long designedBreathMs,
                     long underrunExcessMs,
                     long targetNaturalPauseMs,
                     long builtInBoundarySilenceMs,
                     long leadingSilenceMs,
                     long trailingSilenceMs,
                     long internalPauseCount,
                     long internalPauseP50Ms,
                     long internalPauseP95Ms,
                     long internalPauseMaxMs) {
        // Because recoveredStart is passed as false, the full constructor's own rule stores -1 for
        // the drain, whatever the last argument is.
        this(playerInstanceId, callbackPlayerInstanceId, currentPlayerInstanceId, startedAt, completedAt, actualPlayedMs, decodedDurationMs,
                chainedStart, playerPositionMs, monotonicPlayedMs, playedMsBasis, transitionKind, handoverFromPlayId, handoverGapMs, designedBreathMs,
                underrunExcessMs, targetNaturalPauseMs, builtInBoundarySilenceMs, leadingSilenceMs, trailingSilenceMs, internalPauseCount,
                internalPauseP50Ms, internalPauseP95Ms, internalPauseMaxMs, "", "", "", false, -1L);
    }

    /**
     * Each assignment depends only on its own argument, so their order has no effect; no argument
     * is rejected, and every out-of-range value is normalized instead.
     */
    public LedgerRecordData(String playerInstanceId,
                     String callbackPlayerInstanceId,
                     String currentPlayerInstanceId,
                     String startedAt,
                     String completedAt,
                     long actualPlayedMs,
                     long decodedDurationMs,
                     boolean chainedStart,
                     long playerPositionMs,
                     long monotonicPlayedMs,
                     String playedMsBasis,
                     String transitionKind,
                     String handoverFromPlayId,
                     long handoverGapMs,
                     long designedBreathMs,
                     long underrunExcessMs,
                     long targetNaturalPauseMs,
                     long builtInBoundarySilenceMs,
                     long leadingSilenceMs,
                     long trailingSilenceMs,
                     long internalPauseCount,
                     long internalPauseP50Ms,
                     long internalPauseP95Ms,
                     long internalPauseMaxMs,
                     String lateChain,
                     String lateChainFallbackReason,
                     String completionSource,
                     boolean recoveredStart,
                     long assumedOutputDrainMs) {
        // A detail that is not in PlaybackProtocol.RESERVED_NAMES after cleaning becomes empty.
        String cleanSource = GaplessLedger.trimOrEmpty(completionSource);
        // Only known detail values are kept.
        this.completionSource = !PlaybackProtocol.RESERVED_NAMES.contains(cleanSource) ? "" : cleanSource;
        this.recoveredStart = recoveredStart;
        // The drain survives only when recoveredStart is true and the value is not negative, and
        // it is then capped: 12500 becomes 10000 and 300 stays 300, while 300 with recoveredStart
        // false, or any negative value, becomes -1.
        this.assumedOutputDrainMs = recoveredStart && assumedOutputDrainMs >= 0L
                ? Math.min(10_000L, assumedOutputDrainMs) : -1L;
        // Every string field goes through trimOrEmpty, so "  abc " is stored as "abc" and null as
        // an empty string.
        this.lateChain = GaplessLedger.trimOrEmpty(lateChain);
        this.lateChainFallbackReason = GaplessLedger.trimOrEmpty(lateChainFallbackReason);
        this.playerInstanceId = GaplessLedger.trimOrEmpty(playerInstanceId);
        this.callbackPlayerInstanceId = GaplessLedger.trimOrEmpty(callbackPlayerInstanceId);
        this.currentPlayerInstanceId = GaplessLedger.trimOrEmpty(currentPlayerInstanceId);
        this.startedAt = GaplessLedger.trimOrEmpty(startedAt);
        this.completedAt = GaplessLedger.trimOrEmpty(completedAt);
        // Times, buffer, stall and rebuffer are clamped at zero; handoverGapMs, seek count, latency and
        // the video figures are kept as given, even when negative.
        this.actualPlayedMs = Math.max(0L, actualPlayedMs);
        this.decodedDurationMs = Math.max(0L, decodedDurationMs);
        this.chainedStart = chainedStart;
        // playerPositionMs and monotonicPlayedMs are kept as given, negatives included.
        this.playerPositionMs = playerPositionMs;
        this.monotonicPlayedMs = monotonicPlayedMs;
        this.playedMsBasis = GaplessLedger.trimOrEmpty(playedMsBasis);
        this.transitionKind = GaplessLedger.trimOrEmpty(transitionKind);
        this.handoverFromPlayId = GaplessLedger.trimOrEmpty(handoverFromPlayId);
        this.handoverGapMs = handoverGapMs;
        // designedBreathMs, targetNaturalPauseMs and builtInBoundarySilenceMs are floored at zero,
        // while underrunExcessMs between them keeps its sign, so -15 stays -15.
        this.designedBreathMs = Math.max(0L, designedBreathMs);
        this.underrunExcessMs = underrunExcessMs;
        this.targetNaturalPauseMs = Math.max(0L, targetNaturalPauseMs);
        this.builtInBoundarySilenceMs = Math.max(0L, builtInBoundarySilenceMs);
        // The silence and internal pause statistics are stored unchecked; nothing here ties the
        // count to the percentile values or orders P50, P95 and max.
        this.leadingSilenceMs = leadingSilenceMs;
        this.trailingSilenceMs = trailingSilenceMs;
        this.internalPauseCount = internalPauseCount;
        this.internalPauseP50Ms = internalPauseP50Ms;
        this.internalPauseP95Ms = internalPauseP95Ms;
        this.internalPauseMaxMs = internalPauseMaxMs;
    }

}
