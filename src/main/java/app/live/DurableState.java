package app.live;

import java.util.List;

/**
 * The playback state a client_ready frame carries after a reconnect: the last prepared, started,
 * completed and accepted play ids, the completed receipts not yet acknowledged and the plays
 * still sounding.
 */
public final class DurableState {
    public final String lastPreparedPlayId;
    public final String lastStartedPlayId;
    public final String lastCompletedPlayId;
    public final String lastAcceptedPlayId;
    public final List<String> completedPlayIds;
    public final List<String> startedPlayIds;

    public DurableState(String lastPreparedPlayId, String lastStartedPlayId, String lastCompletedPlayId,
                        String lastAcceptedPlayId, List<String> completedPlayIds, List<String> startedPlayIds) {
        this.lastPreparedPlayId = lastPreparedPlayId;
        this.lastStartedPlayId = lastStartedPlayId;
        this.lastCompletedPlayId = lastCompletedPlayId;
        this.lastAcceptedPlayId = lastAcceptedPlayId;
        this.completedPlayIds = completedPlayIds;
        this.startedPlayIds = startedPlayIds;
    }
}
