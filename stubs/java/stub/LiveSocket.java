/*
 * Backend stand-in: the realtime session at {base}/ws. It binds a subscriber to its live session,
 * acknowledges readiness, heartbeats and playback receipts, relays captured comments, sends the
 * spoken reply to each comment as assistant_audio (a private WAV the app downloads with its audio
 * authorization), forwards pause and resume, and warns when the live-duration balance runs low or
 * out. Part of the stub described in BackendStub.
 */
package stub;

import static stub.BackendStub.iso;
import static stub.BackendStub.now;
import static stub.BackendStub.obj;
import static stub.BackendStub.put;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LiveSocket extends WebSocketListener {
    final BackendStub stub;
    WebSocket socket;
    BackendStub.Session session;
    String deviceSessionId = "";
    long deliverySeq, controlSeq;
    boolean balanceWarned;
    final Set<String> receipts = new HashSet<>();

    LiveSocket(BackendStub stub) {
        this.stub = stub;
    }

    static MockResponse upgrade(BackendStub stub, RecordedRequest request) {
        return new MockResponse().withWebSocketUpgrade(new LiveSocket(stub));
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        synchronized (stub) {
            try {
                handle(new JSONObject(text));
            } catch (JSONException e) {
                send("error", obj("error", obj("code", "INVALID_FRAME", "message", e.getMessage(), "statusCode", 400)));
            }
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        detach();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        detach();
    }

    void detach() {
        synchronized (stub) {
            if (session != null && session.socket == this) session.socket = null;
        }
    }

    JSONObject envelope(String type) {
        JSONObject frame = obj("schemaVersion", 2, "type", type);
        if (session != null) {
            put(frame, "sessionId", session.id);
            put(frame, "runId", session.runId);
            put(frame, "sessionEpoch", session.sessionEpoch);
            put(frame, "subscriberEpoch", session.subscriberEpoch);
            put(frame, "leaseExpiresAt", iso(now() + 30));
        }
        return frame;
    }

    void send(String type, JSONObject fields) {
        JSONObject frame = envelope(type);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(frame, key, fields.opt(key));
        }
        if (socket != null) socket.send(frame.toString());
    }

    void control(String action) {
        send("playback_control", obj("action", action, "controlSeq", ++controlSeq, "deliveryWatermark", deliverySeq,
                "reasonCode", "merchant_" + action));
    }

    JSONObject balance() {
        BackendStub.Merchant merchant = stub.merchants.get(session.merchantId);
        long open = session.startedAt == 0 ? 0 : now() - session.startedAt;
        return obj("interactionCount", session.interactions, "openSeconds", open,
                "remainingSeconds", Math.max(0L, merchant.availableSeconds - open), "merchantPaused", session.outputPaused,
                "balanceExhausted", merchant.availableSeconds - open <= 0);
    }

    void handle(JSONObject frame) {
        String type = frame.optString("type");
        if (type.equals("subscribe")) {
            BackendStub.Session s = stub.sessions.get(frame.optString("sessionId"));
            if (s == null || s.settlement != null) {
                send("error", obj("error", obj("code", "SESSION_NOT_FOUND", "message", "直播会话不存在。", "statusCode", 404)));
                return;
            }
            // Another device taking the session over is a new subscriber; the same device session
            // re-subscribing (after a token rotation) keeps its epoch.
            deviceSessionId = frame.optString("deviceSessionId");
            if (s.socket != null && s.socket != this && !s.socket.deviceSessionId.equals(deviceSessionId)) s.subscriberEpoch++;
            session = s;
            s.socket = this;
            JSONObject fields = balance();
            put(fields, "playbackEngine", "gapless");
            put(fields, "carryOverRecovery", false);
            put(fields, "interactionInsert", obj("mode", "after_current", "decideLeadMs", 1500));
            send("subscribed", fields);
            return;
        }
        if (session == null) {
            send("error", obj("error", obj("code", "SUBSCRIBER_NOT_READY", "message", "尚未订阅。", "statusCode", 409)));
            return;
        }
        switch (type) {
            case "client_ready":
                send("client_ready_ack", obj("ready", true, "deviceSessionId", deviceSessionId, "carryOverAuthorizations", new JSONArray()));
                return;
            case "heartbeat": {
                JSONObject snapshot = balance();
                send("heartbeat_ack", snapshot);
                long remaining = snapshot.optLong("remainingSeconds");
                if ("running".equals(session.status) && remaining <= 0) {
                    send("balance_exhausted", obj("exhaustedAt", iso(now())));
                    SessionRoutes.end(stub, session, "balance_exhausted_timeout");
                } else if ("running".equals(session.status) && remaining < 300 && !balanceWarned) {
                    balanceWarned = true;
                    send("balance_low", obj("level", "low", "remainingSeconds", remaining));
                }
                return;
            }
            case "started":
            case "completed":
            case "aborted": {
                String receiptId = frame.optString("receiptId", frame.optString("playId") + ":" + type);
                boolean duplicate = !receipts.add(receiptId);
                send("playback_receipt_ack", obj("receiptId", receiptId, "audioEventId", frame.optString("playId"),
                        "state", type.equals("aborted") ? "skipped" : type, "accepted", !duplicate, "duplicate", duplicate));
                return;
            }
            case "playback_receipt": {
                // The own-queue receipts of assistant_audio items: each state of an audio event once.
                String receiptId = frame.optString("receiptId");
                boolean duplicate = !receipts.add(receiptId);
                send("playback_receipt_ack", obj("receiptId", receiptId, "audioEventId", frame.optString("audioEventId"),
                        "state", frame.optString("state"), "accepted", !duplicate, "duplicate", duplicate));
                return;
            }
            case "control_applied":
                session.controlsApplied.put(frame);
                send("control_applied_ack", obj("controlSeq", Math.max(1L, frame.optLong("controlSeq", 1)), "accepted", true, "duplicate", false));
                return;
            case "reconcile":
                send("reconcile_ack", obj("preparedPlayIds", frame.optJSONArray("preparedPlayIds") == null ? new JSONArray() : frame.optJSONArray("preparedPlayIds")));
                return;
            case "platform_batch": {
                // Each batch holds a captured page's cleaned comments; type 1 is a viewer's comment.
                JSONArray batches = frame.optJSONArray("batches");
                for (int i = 0; batches != null && i < batches.length(); i++) {
                    JSONArray comments = batches.optJSONObject(i) == null ? null : batches.optJSONObject(i).optJSONArray("comments");
                    for (int j = 0; comments != null && j < comments.length(); j++) {
                        JSONObject item = comments.optJSONObject(j);
                        if (item != null && item.optInt("type") == 1 && !item.optString("content").isEmpty()) {
                            comment(stub, session, frame.optString("platform", "wechat_channels"), item.optString("nickname", "观众"), item.optString("content"));
                        }
                    }
                }
                return;
            }
            case "platform_status":
                session.platformState = frame.optString("state");
                return;
            default:
        }
    }

    /** Relays one comment: records the viewer and, unless the viewer is ignored, sends a spoken reply. */
    static String comment(BackendStub stub, BackendStub.Session session, String platform, String userName, String content) {
        BackendStub.Merchant merchant = stub.merchants.get(session.merchantId);
        merchant.viewers.put(platform + ":" + userName, obj("platform", platform, "nickname", userName, "userId", userName,
                "lastKind", "comment", "lastText", content, "lastAt", iso(now()), "ownAccount", false));
        if (MerchantRoutes.isIgnored(merchant, platform, userName)) return "";
        session.interactions++;
        LiveSocket socket = session.socket;
        if (socket == null) return "";
        String reply = userName + "，你好！关于“" + content + "”，主播马上为你解答。";
        session.segments.add(obj("spokenAt", iso(now()), "role", "host", "type", "reply", "text", reply,
                "triggers", new JSONArray().put(obj("kind", "comment", "nickname", userName, "text", content))));
        JSONObject speech = stub.storeSpeech(reply, socket.deviceSessionId);
        String eventId = stub.newId("ae");
        socket.send("assistant_audio", obj("deliverySeq", ++socket.deliverySeq, "taskId", stub.newId("task"),
                "utteranceId", stub.newId("utt"), "audioEventId", eventId, "sourceKind", "comment",
                "expiresAt", iso(now() + 600), "createdAt", iso(now()),
                "audioUrl", stub.baseUrl() + "/" + speech.optString("path"), "checksumSha256", speech.optString("checksum"),
                "audioAuthorization", obj("token", speech.optString("token"), "deviceSessionId", socket.deviceSessionId,
                        "expiresAt", iso(now() + 600)),
                "durationMs", speech.optLong("durationMs"), "replyText", reply, "contentType", "audio/wav", "voiceRole", "host",
                "priority", 10, "sourceEvent", obj("platform", platform, "userName", userName, "content", content)));
        return eventId;
    }
}
