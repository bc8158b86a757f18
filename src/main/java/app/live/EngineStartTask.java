/*
 * Defers one ledger completion record for a track and returns the ledger's boolean answer through
 * BooleanSupplier. Each branch copies its fields into locals and calls recordCompleted with the
 * track's token and end offset plus the stored timing, sequence and ledger state. Afterwards it
 * removes the token from the engine's completed collection while holding the engine's monitor.
 */
package app.live;

import java.util.function.BooleanSupplier;

/**
 * Runs one ledger record call for either engine type. Kind 0 expects a GaplessPlaybackEngine and
 * any other kind a LegacyGaplessEngine, so a mismatched kind fails with ClassCastException.
 */
public final class EngineStartTask implements BooleanSupplier {
    public final AudioEngine engine;
    public final GaplessTrack session;
    public final long startedAtMillis;
    public final String sessionId;
    public final long positionMillis;
    public final int sequence;
    public final long durationMillis;
    public final LedgerRecordData state;
    public final int kind;

    
    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0:
                {
		GaplessPlaybackEngine engine = (GaplessPlaybackEngine) this.engine;
		GaplessTrack session = this.session;
		long startedAtMillis = this.startedAtMillis;
		String sessionId = this.sessionId;
		long positionMillis = this.positionMillis;
		int sequence = this.sequence;
		long durationMillis = this.durationMillis;
		LedgerRecordData state = this.state;
                    try {
			                // The finally block runs whether recordCompleted returns or throws, so
			                // the token is removed from completedReceipts on every path, under the
			                // engine's lock.
			                return engine.ledger.recordCompleted(session.token, startedAtMillis, session.endOffset, sessionId, positionMillis, sequence, durationMillis, state);
                    } finally {
			                synchronized (engine) {
                                engine.completedReceipts.remove(session.token);
			                }
                    }

                }
            // Case 0 never falls through here, because its block always returns or throws first.
            default:
                {
		LegacyGaplessEngine engine = (LegacyGaplessEngine) this.engine;
		GaplessTrack session = this.session;
		long startedAtMillis = this.startedAtMillis;
		String sessionId = this.sessionId;
		long positionMillis = this.positionMillis;
		int sequence = this.sequence;
		long durationMillis = this.durationMillis;
		LedgerRecordData state = this.state;
                    try {
			                return engine.ledger.recordCompleted(session.token, startedAtMillis, session.endOffset, sessionId, positionMillis, sequence, durationMillis, state);
                    } finally {
			                synchronized (engine) {
                                // Same cleanup as kind 0, but on the legacy engine's
                                // completedItems.
                                engine.completedItems.remove(session.token);
			                }
                    }

                }
        }
    }

    /**
     * All arguments are stored as given for getAsBoolean, and kind picks the engine cast.
     */
    public EngineStartTask(AudioEngine engine, GaplessTrack session, long startedAtMillis, String sessionId, long positionMillis, int sequence, long durationMillis, LedgerRecordData state, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.session = session;
        this.startedAtMillis = startedAtMillis;
        this.sessionId = sessionId;
        this.positionMillis = positionMillis;
        this.sequence = sequence;
        this.durationMillis = durationMillis;
        this.state = state;
    }

}
