/*
 * Backend stand-in, TEST-ONLY endpoints: the one way to grant access, live-duration balance or
 * distributor quota (the billing check stays in force for everything else), and a way for a test or
 * the README example to post a live comment into a running session or push a downlink frame on its
 * socket (test-only/frame, which also answers the control_applied messages received), and a way to take the link
 * reader down so that reading a goods link times out, a way to publish an app release that the update checks answer
 * from, and a way to read back the playback diagnostics packs a session received. Part of the stub described in
 * BackendStub; the real backend has no such endpoints.
 */
package stub;

import static stub.BackendStub.DAY;
import static stub.BackendStub.error;
import static stub.BackendStub.now;
import static stub.BackendStub.obj;
import static stub.BackendStub.ok;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

final class TestOnly {
    private TestOnly() {
    }

    /** {username, accessDays?, liveSeconds?, distributorSeats?, distributorLiveSeconds?} */
    static MockResponse grant(BackendStub stub, JSONObject body) {
        BackendStub.Account account = body == null ? null : stub.accounts.get(body.optString("username"));
        if (account == null) return error(404, "ACCOUNT_NOT_FOUND", "账号不存在。");
        BackendStub.Merchant merchant = account.merchant;
        merchant.accessExpiresAt = Math.max(merchant.accessExpiresAt, now()) + body.optLong("accessDays", 0) * DAY;
        merchant.availableSeconds += body.optLong("liveSeconds", 0);
        if (body.has("distributorSeats") || body.has("distributorLiveSeconds")) {
            if (account.distributor == null) {
                BackendStub.Distributor d = new BackendStub.Distributor();
                d.id = stub.newId("d");
                d.name = merchant.name + "渠道";
                account.distributor = d;
                stub.distributors.put(d.id, d);
            }
            account.distributor.seats += body.optLong("distributorSeats", 0);
            account.distributor.liveSeconds += body.optLong("distributorLiveSeconds", 0);
        }
        return ok(MerchantRoutes.quota(merchant));
    }

    /** {available}: while false, each goods link read fails with reader_timeout. */
    static MockResponse linkReader(BackendStub stub, JSONObject body) {
        stub.linkReaderDown = body != null && !body.optBoolean("available", true);
        return ok(obj("available", !stub.linkReaderDown));
    }

    /** {sessionId, platform?, userName, content} */
    static MockResponse comment(BackendStub stub, JSONObject body) {
        BackendStub.Session session = body == null ? null : stub.sessions.get(body.optString("sessionId"));
        if (session == null) return error(404, "SESSION_NOT_FOUND", "直播会话不存在。");
        String id = LiveSocket.comment(stub, session, body.optString("platform", "douyin"), body.optString("userName", "观众"),
                body.optString("content"));
        return ok(obj("accepted", !id.isEmpty(), "audioEventId", id));
    }

    /**
     * {sessionId, frame?}: sends the frame (e.g. playback_control, audio_cancel) on the session's socket,
     * in the session's envelope; answers with the control_applied messages the session has received.
     */
    static MockResponse frame(BackendStub stub, JSONObject body) {
        BackendStub.Session session = body == null ? null : stub.sessions.get(body.optString("sessionId"));
        if (session == null) return error(404, "SESSION_NOT_FOUND", "直播会话不存在。");
        JSONObject frame = body.optJSONObject("frame");
        if (frame != null && session.socket == null) return error(409, "OUTPUT_SUBSCRIBER_UNAVAILABLE", "播放端未连接。");
        if (frame != null) session.socket.send(frame.optString("type"), frame);
        return ok(obj("controlsApplied", session.controlsApplied));
    }

    /** {versionCode, versionName, releaseNotes, downloadUrl, mandatory}: publishes a release of the app. */
    static MockResponse release(BackendStub stub, JSONObject body) {
        if (body == null || body.optInt("versionCode") <= 0) return error(400, "VERSION_CODE_REQUIRED", "缺少版本号。");
        stub.releases.add(body);
        return ok(body);
    }

    /** {sessionId}: the playback diagnostics packs the session received, oldest first. */
    static MockResponse diagnostics(BackendStub stub, JSONObject body) {
        BackendStub.Session session = body == null ? null : stub.sessions.get(body.optString("sessionId"));
        if (session == null) return error(404, "SESSION_NOT_FOUND", "直播会话不存在。");
        return ok(obj("packs", session.diagnostics));
    }
}
