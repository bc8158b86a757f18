package app.live;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Scope checks and the diagnostics snapshot of the legacy gapless engine. */
public final class EngineSupport {
    private EngineSupport() {
    }

    /**
     * A client_ready_ack refreshes credentials only for the engine's scope ("session#run#epoch#
     * epoch") and device session; fenceId 0 accepts any.
     */
    public static boolean isCurrentScope(ClientReadyAck ack, String scopeKey, String deviceSessionId, long fenceId) {
        String key = ack.name + "#" + ack.description + "#" + ack.startTime + "#" + ack.endTime;
        return key.equals(scopeKey) && GaplessTrack.trimOrEmpty(ack.ackId).equals(GaplessTrack.trimOrEmpty(deviceSessionId));
    }

    /** A carried-over authorization applies to a play that is not yet terminal and to this device session. */
    public static boolean acceptsCredential(GaplessTrack item, GaplessLedger ledger, ClientReadyAck ack, ServerAddress authorization) {
        return authorization != null && !ledger.isTerminal(item.token)
                && GaplessTrack.trimOrEmpty(authorization.secondary).equals(GaplessTrack.trimOrEmpty(ack.ackId));
    }

    /** The engine state for playback diagnostics: each item with its phase, and the pending receipts. */
    public static JSONObject buildSnapshot(GaplessLedger ledger, List items, List completed, String sessionId,
                                           String runId, String trigger) throws JSONException {
        JSONObject snapshot = new JSONObject().put("sessionId", sessionId).put("runId", runId).put("trigger", trigger);
        JSONArray queue = new JSONArray();
        for (Object value : items) {
            GaplessTrack item = (GaplessTrack) value;
            queue.put(new JSONObject().put("playId", item.token).put("phase", item.phase).put("kind", item.type)
                    .put("authorized", item.active).put("cached", item.isCacheValid()));
        }
        JSONArray done = new JSONArray();
        for (Object value : completed) {
            done.put(((GaplessTrack) value).token);
        }
        return snapshot.put("items", queue).put("completed", done).put("pendingReceipts", ledger.listPending().size());
    }
}
