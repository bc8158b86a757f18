/*
 * Backend stand-in: live sessions under api/sessions (create, status, start, stop, finish,
 * pause and resume output, test comments). Part of the stub described in BackendStub.
 */
package stub;

import static stub.BackendStub.error;
import static stub.BackendStub.iso;
import static stub.BackendStub.now;
import static stub.BackendStub.obj;
import static stub.BackendStub.ok;
import static stub.BackendStub.put;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

final class SessionRoutes {
    private SessionRoutes() {
    }

    static JSONObject session(BackendStub.Session s) {
        JSONObject session = fields(s);
        // A started session tells a polling client that its asynchronous start is done.
        if ("running".equals(s.status)) put(session, "startStatus", obj("sessionId", s.id, "state", "started", "stage", "ready", "session", fields(s)));
        return session;
    }

    static JSONObject fields(BackendStub.Session s) {
        return obj("id", s.id, "status", s.status, "adapterState", obj("status", "running".equals(s.status) ? "connected" : "idle",
                        "platformState", s.platformState),
                "runId", s.runId, "sessionEpoch", s.sessionEpoch, "subscriberEpoch", s.subscriberEpoch,
                "outputPaused", s.outputPaused,
                "readiness", obj("knowledge", "ready", "voice", "ready", "telemetry", "ready", "activation", "ready"),
                "settlement", s.settlement, "statusReasonCode", "");
    }

    static JSONObject summary(BackendStub.Session s) {
        long end = s.endedAt > 0 ? s.endedAt : now();
        return obj("sessionId", s.id, "startedAt", iso(s.startedAt), "endedAt", s.endedAt > 0 ? iso(s.endedAt) : null,
                "durationSeconds", end - s.startedAt, "status", s.status, "statusReasonCode", "",
                "statusLabel", "running".equals(s.status) ? "直播中" : "已结束", "liveSlotId", "", "liveSlotTitle", s.title);
    }

    /** Ends a running session: bills its time against the merchant's balance and settles it. */
    static void end(BackendStub stub, BackendStub.Session s, String endMode) {
        if (s.settlement != null) return;
        long now = now();
        if (s.startedAt == 0) s.startedAt = now;
        s.endedAt = now;
        BackendStub.Merchant merchant = stub.merchants.get(s.merchantId);
        long open = now - s.startedAt;
        s.billedSeconds = Math.min(open, merchant.availableSeconds);
        merchant.availableSeconds -= s.billedSeconds;
        s.status = "stopped";
        s.settlement = obj("endMode", endMode, "billedSeconds", s.billedSeconds, "playedSeconds", open,
                "synthesizedSeconds", open, "unplayedSeconds", 0, "interactionCount", s.interactions, "openSeconds", open);
        if (s.socket != null) s.socket.send("finishing", obj());
    }

    static MockResponse route(BackendStub stub, BackendStub.Account account, String method, String path, RecordedRequest request) {
        JSONObject body = BackendStub.body(request);
        BackendStub.Merchant merchant = account.merchant;
        if (path.equals("api/sessions") && method.equals("POST")) {
            if (merchant == null || !MerchantRoutes.usable(merchant)) return error(403, "ACCOUNT_NOT_ACTIVATED", "账号未开通，请联系服务商。");
            if (merchant.availableSeconds <= 0) return error(409, "LIVE_DURATION_EXHAUSTED", "直播时长已用完。");
            if (merchant.availableSeconds < 60) return error(409, "LIVE_DURATION_INSUFFICIENT", "直播时长不足。");
            BackendStub.Session s = stub.new Session();
            s.id = stub.newId("s");
            s.runId = body == null || body.optString("liveScriptRunId").isEmpty() ? stub.newId("run") : body.optString("liveScriptRunId");
            s.merchantId = merchant.id;
            s.title = body == null ? "" : body.optString("productName", body.optString("product", ""));
            stub.sessions.put(s.id, s);
            return ok(session(s));
        }
        Matcher m = Pattern.compile("^api/sessions/([^/]+)(?:/(.+))?$").matcher(path);
        if (!m.matches()) return error(404, "NOT_FOUND", "接口不存在。");
        BackendStub.Session s = stub.sessions.get(m.group(1));
        if (s == null || merchant == null || !s.merchantId.equals(merchant.id)) return error(404, "SESSION_NOT_FOUND", "直播会话不存在。");
        String action = m.group(2) == null ? "" : m.group(2);
        switch (method + " " + action) {
            case "GET ":
                return ok(session(s));
            case "POST start": {
                if (s.settlement != null) return error(409, "SESSION_ENDED", "直播已结束。");
                if (!"running".equals(s.status)) {
                    s.status = "running";
                    s.startedAt = now();
                }
                if ("respond-async".equals(request.getHeader("Prefer"))) {
                    return BackendStub.json(202, obj("startStatus", obj("sessionId", s.id, "state", "started", "stage", "ready",
                            "waitedMs", 0, "detail", obj("openingRounds", 1, "supplyRestarts", 0, "repushes", 0), "session", fields(s)))
                            .toString()).setHeader("Preference-Applied", "respond-async");
                }
                return ok(session(s));
            }
            case "POST stop":
                end(stub, s, body != null && "drained".equals(body.optString("mode")) ? "played_out" : "immediate");
                return ok(session(s));
            case "POST finish":
                end(stub, s, "immediate");
                return ok(obj("acked", true));
            case "POST pause-output":
            case "POST resume-output": {
                s.outputPaused = action.startsWith("pause");
                if (s.socket != null) s.socket.control(s.outputPaused ? "pause" : "resume");
                return ok(session(s));
            }
            case "POST mock-comment": {
                if (!"running".equals(s.status)) return error(409, "COMMERCIAL_COMMENT_PUBLICATION_PENDING", "直播尚未开始。");
                if (s.socket == null) return error(409, "OUTPUT_SUBSCRIBER_UNAVAILABLE", "播放端未连接。");
                String user = body == null ? "" : body.optString("userName", "观众");
                String content = body == null ? "" : body.optString("content", "");
                return ok(obj("accepted", true, "audioEventId", LiveSocket.comment(stub, s, "douyin", user, content)));
            }
            default:
                return error(404, "NOT_FOUND", "接口不存在：" + method + " " + path);
        }
    }
}
