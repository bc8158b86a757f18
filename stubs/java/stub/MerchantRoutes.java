/*
 * Backend stand-in: the merchant's own calls under api/merchants/{m}/ (profile, quota and access,
 * update check, stats, go-live eligibility, room resolving, ignore list, viewers, voices).
 * Part of the stub described in BackendStub.
 */
package stub;

import static stub.BackendStub.error;
import static stub.BackendStub.iso;
import static stub.BackendStub.now;
import static stub.BackendStub.obj;
import static stub.BackendStub.ok;
import static stub.BackendStub.put;

import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

final class MerchantRoutes {
    static final String[][] CATALOG = {
            {"promo_female", "甜美女声"}, {"promo_male", "激情男声"}, {"female", "知性女声"}, {"male", "沉稳男声"}, {"other", "童声"}};

    private MerchantRoutes() {
    }

    static JSONObject quota(BackendStub.Merchant merchant) {
        long available = merchant.availableSeconds;
        long remaining = Math.max(0L, merchant.accessExpiresAt - now());
        String state = merchant.accessExpiresAt == 0 ? "not_activated" : (remaining > 0 ? "active" : "expired");
        return obj("liveDuration", obj("availableSeconds", available, "reservedSeconds", 0,
                        "available", obj("hours", available / 3600, "minutes", available % 3600 / 60, "seconds", available % 60)),
                "warn", obj("preLiveWarnSeconds", 3600),
                "access", obj("state", state, "expiresAt", merchant.accessExpiresAt == 0 ? null : iso(merchant.accessExpiresAt),
                        "remainingSeconds", remaining, "warnDays", 3, "freeGenerationAvailable", false));
    }

    static boolean usable(BackendStub.Merchant merchant) {
        return merchant.accessExpiresAt > now();
    }

    static MockResponse route(BackendStub stub, BackendStub.Account account, BackendStub.Merchant merchant,
                              String method, String path, HttpUrl url, RecordedRequest request) {
        MockResponse slots = SlotRoutes.route(stub, merchant, method, path, request);
        if (slots != null) return slots;
        JSONObject body = BackendStub.body(request);
        switch (method + " " + path) {
            case "PATCH profile": {
                String name = body == null ? "" : body.optString("name", "").trim();
                if (name.isEmpty()) return error(400, "NAME_REQUIRED", "请输入名称。");
                merchant.name = name;
                return ok(obj("name", name));
            }
            case "POST activation-codes/redeem":
                return error(400, "ACTIVATION_CODE_INVALID", "激活码无效或已使用。");
            case "GET quota-summary":
                return ok(quota(merchant));
            case "POST android-update/v1/manifest/check":
                return stub.updateCheck(body);
            case "GET live-sessions":
                return liveSessions(stub, merchant, url);
            case "GET stats/summary": {
                long duration = 0, count = 0, interactions = 0;
                for (BackendStub.Session s : stub.sessions.values()) {
                    if (s.merchantId.equals(merchant.id) && s.startedAt > 0 && inRange(s.startedAt, url.queryParameter("range"))) {
                        count++;
                        duration += (s.endedAt > 0 ? s.endedAt : now()) - s.startedAt;
                        interactions += s.interactions;
                    }
                }
                return ok(obj("range", String.valueOf(url.queryParameter("range")), "timezone", "Asia/Shanghai",
                        "durationSeconds", duration, "sessionCount", count, "interactionCount", interactions, "openSeconds", duration));
            }
            case "GET live-script/start-eligibility": {
                JSONArray reasons = new JSONArray();
                if (!usable(merchant)) reasons.put("account_unusable");
                else if (merchant.availableSeconds < 60) reasons.put("duration_insufficient");
                return ok(obj("eligible", reasons.length() == 0, "reasons", reasons, "estimatedMainlineSeconds", 1800,
                        "targetShortfallSeconds", Math.max(0L, 60 - merchant.availableSeconds)));
            }
            case "POST live-script/start-intent":
                if (!usable(merchant)) return error(403, "ACCOUNT_NOT_ACTIVATED", "账号未开通。");
                return ok(obj("intentId", stub.newId("intent")));
            case "POST live-script/runs": {
                if (!usable(merchant) || merchant.availableSeconds < 60) return error(409, "LIVE_DURATION_INSUFFICIENT", "直播时长不足。");
                String key = "run:" + request.getHeader("Idempotency-Key");
                if (!stub.idempotent.containsKey(key)) stub.idempotent.put(key, stub.newId("run"));
                return ok(obj("runId", stub.idempotent.get(key)));
            }
            case "POST live/resolve-room": {
                String link = body == null ? "" : body.optString("url", "");
                Matcher m = Pattern.compile("https?://(?:v|live)\\.douyin\\.com/([A-Za-z0-9_-]+)").matcher(link);
                if (!m.find()) return error(400, "ROOM_LINK_INVALID", "无法识别直播间链接。");
                // A share link (v.douyin.com) is not followed here, so whether it leads to a live room stays unverified.
                JSONObject check = link.contains("//v.douyin.com/") ? obj("verdict", "unverified") : null;
                return ok(obj("webRid", m.group(1), "ownerNickname", "直播间" + m.group(1), "title", "直播间" + m.group(1),
                        "linkCheck", check));
            }
            case "GET ignored-accounts":
                return ok(ignored(merchant));
            case "PUT ignored-accounts/settings":
                merchant.ignoreOwnAccount = body != null && body.optBoolean("ignoreOwnAccount", true);
                return ok(obj("ignoreOwnAccount", merchant.ignoreOwnAccount));
            case "GET interaction-settings":
                return ok(obj("settings", merchant.interactionSettings));
            case "PUT interaction-settings": {
                JSONObject settings = body == null ? null : body.optJSONObject("settings");
                if (settings == null) return error(400, "INVALID_REQUEST", "缺少互动设置。");
                for (BackendStub.Session s : stub.sessions.values())
                    if (s.merchantId.equals(merchant.id) && "running".equals(s.status)) return error(409, "LIVE_LOCKED", "直播中不能修改互动设置。");
                merchant.interactionSettings = settings;
                return ok(obj("settings", settings));
            }
            case "GET recent-viewers": {
                String platform = String.valueOf(url.queryParameter("platform"));
                JSONArray viewers = new JSONArray();
                boolean live = false;
                for (BackendStub.Session s : stub.sessions.values()) live |= s.merchantId.equals(merchant.id) && "running".equals(s.status);
                for (JSONObject viewer : merchant.viewers.values()) {
                    if (platform.equals(viewer.optString("platform"))) {
                        viewers.put(put(BackendStub.copy(viewer), "ignored", isIgnored(merchant, platform, viewer.optString("nickname"))));
                    }
                }
                return ok(obj("session", obj("live", live), "viewers", viewers));
            }
            case "GET voice-profiles":
                return ok(voices(stub, merchant));
            case "POST voice-profiles": {
                String name = body == null ? "" : body.optString("displayName", "").trim();
                if (name.isEmpty()) return error(400, "DISPLAY_NAME_REQUIRED", "请输入音色名称。");
                JSONObject profile = obj("id", stub.newId("vp"), "displayName", name, "providerId", "clone",
                        "status", "pending", "createdAt", iso(now()));
                merchant.profiles.add(profile);
                return ok(profile);
            }
            default:
        }
        Matcher m;
        if ((m = Pattern.compile("^ignored-accounts/(douyin|wechat_channels)(?:/(.+))?$").matcher(path)).matches()) {
            return ignoreEdit(merchant, method, m.group(1),
                    m.group(2) == null ? null : java.net.URLDecoder.decode(m.group(2), java.nio.charset.StandardCharsets.UTF_8), body);
        }
        if ((m = Pattern.compile("^voice-profiles/([^/]+)/reference-versions$").matcher(path)).matches() && method.equals("POST")) {
            JSONObject profile = find(merchant.profiles, m.group(1));
            if (profile == null) return error(404, "VOICE_PROFILE_NOT_FOUND", "音色不存在。");
            byte[] wav;
            try {
                wav = Base64.getDecoder().decode(body == null ? "" : body.optString("contentBase64", ""));
            } catch (IllegalArgumentException e) {
                wav = new byte[0];
            }
            JSONObject consent = body == null ? null : body.optJSONObject("consent");
            if (wav.length < 44 || !new String(wav, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")) {
                return error(400, "UNSAFE_VOICE_REFERENCE_AUDIO", "录音无法使用，请重新录制。");
            }
            if (consent == null) return error(400, "CONSENT_REQUIRED", "需要授权同意。");
            put(profile, "status", "ready");
            JSONObject version = obj("id", stub.newId("vv"), "voiceProfileId", profile.optString("id"), "sourceType", "user_uploaded",
                    "version", 1, "consentStatus", "granted", "cacheGeneration", 1, "createdAt", iso(now()), "category", "other",
                    "catalogOrder", 100 + merchant.versions.size());
            merchant.versions.add(version);
            return ok(version);
        }
        if ((m = Pattern.compile("^voice-profiles/([^/]+)$").matcher(path)).matches() && method.equals("DELETE")) {
            JSONObject profile = find(merchant.profiles, m.group(1));
            if (profile == null) return error(404, "VOICE_NOT_DELETABLE", "该音色不可删除。");
            merchant.profiles.remove(profile);
            String profileId = m.group(1);
            merchant.versions.removeIf(v -> v.optString("voiceProfileId").equals(profileId));
            return ok(obj("voiceProfileId", m.group(1), "displayName", profile.optString("displayName"), "state", "deleted", "purgedNow", true));
        }
        if ((m = Pattern.compile("^voice-profile-versions/([^/]+)/preview$").matcher(path)).matches() && method.equals("POST")) {
            String versionId = m.group(1);
            JSONObject voices = voices(stub, merchant);
            JSONArray versions = voices.optJSONArray("versions");
            String name = null;
            for (int i = 0; i < versions.length(); i++) {
                if (versions.optJSONObject(i).optString("id").equals(versionId)) name = versions.optJSONObject(i).optString("voiceProfileId");
            }
            if (name == null) return error(404, "VOICE_VERSION_NOT_FOUND", "音色不存在。");
            String device = body == null ? "" : body.optString("deviceSessionId", UUID.randomUUID().toString());
            JSONObject speech = stub.storeSpeech("欢迎来到直播间，这是试听音色", device);
            return ok(obj("voiceProfileVersionId", versionId, "audio", obj("downloadPath", speech.optString("path"),
                    "authorization", obj("token", speech.optString("token"), "deviceSessionId", device))));
        }
        if ((m = Pattern.compile("^live-sessions/([^/]+)/playback-diagnostics$").matcher(path)).matches() && method.equals("POST")) {
            BackendStub.Session session = stub.sessions.get(m.group(1));
            if (session == null || !session.merchantId.equals(merchant.id)) return error(404, "SESSION_NOT_FOUND", "直播会话不存在。");
            if (body == null) return error(400, "INVALID_REQUEST", "请求格式不正确。");
            session.diagnostics.put(body);
            return BackendStub.json(202, obj("accepted", true));
        }
        return error(404, "NOT_FOUND", "接口不存在：" + method + " " + path);
    }

    static boolean inRange(long startedAt, String range) {
        long age = now() - startedAt;
        if ("today".equals(range)) return age < BackendStub.DAY;
        if ("7d".equals(range)) return age < 7 * BackendStub.DAY;
        if ("month".equals(range)) return age < 30 * BackendStub.DAY;
        return true;
    }

    /** A page holds the limit asked for (1-100, 20 when none is given); nextCursor leads on. */
    static MockResponse liveSessions(BackendStub stub, BackendStub.Merchant merchant, HttpUrl url) {
        int limit = 20;
        try {
            limit = Math.max(1, Math.min(100, Integer.parseInt(String.valueOf(url.queryParameter("limit")))));
        } catch (NumberFormatException ignored) {
        }
        int from = 0;
        try {
            from = Integer.parseInt(String.valueOf(url.queryParameter("cursor")));
        } catch (NumberFormatException ignored) {
        }
        JSONArray items = new JSONArray();
        int index = 0;
        String next = null;
        for (BackendStub.Session s : stub.sessions.values()) {
            if (!s.merchantId.equals(merchant.id) || s.startedAt == 0 || !inRange(s.startedAt, url.queryParameter("range"))) continue;
            if (index++ < from) continue;
            if (items.length() == limit) {
                next = String.valueOf(from + limit);
                break;
            }
            items.put(SessionRoutes.summary(s));
        }
        return ok(obj("items", items, "nextCursor", next));
    }

    static JSONObject find(java.util.List<JSONObject> list, String id) {
        for (JSONObject item : list) if (item.optString("id").equals(id)) return item;
        return null;
    }

    static JSONObject voices(BackendStub stub, BackendStub.Merchant merchant) {
        JSONArray profiles = new JSONArray();
        JSONArray versions = new JSONArray();
        for (int i = 0; i < CATALOG.length; i++) {
            profiles.put(obj("id", "catalog-" + CATALOG[i][0], "displayName", CATALOG[i][1], "providerId", "catalog",
                    "status", "ready", "createdAt", iso(0)));
            versions.put(obj("id", "catalog-" + CATALOG[i][0] + "-v1", "voiceProfileId", "catalog-" + CATALOG[i][0],
                    "sourceType", "synthetic_reference", "version", 1, "consentStatus", "not_required", "cacheGeneration", 1,
                    "createdAt", iso(0), "category", CATALOG[i][0], "catalogOrder", i));
        }
        for (JSONObject p : merchant.profiles) profiles.put(p);
        for (JSONObject v : merchant.versions) versions.put(v);
        return obj("profiles", profiles, "versions", versions);
    }

    static JSONObject ignored(BackendStub.Merchant merchant) {
        return obj("platforms", obj("douyin", list(merchant, "douyin"), "wechat_channels", list(merchant, "wechat_channels")),
                "maxEntriesPerPlatform", 100, "ignoreOwnAccount", merchant.ignoreOwnAccount);
    }

    static JSONArray list(BackendStub.Merchant merchant, String platform) {
        return merchant.ignored.computeIfAbsent(platform, p -> new JSONArray());
    }

    static boolean isIgnored(BackendStub.Merchant merchant, String platform, String nickname) {
        JSONArray entries = list(merchant, platform);
        for (int i = 0; i < entries.length(); i++) if (entries.optJSONObject(i).optString("nickname").equals(nickname)) return true;
        return false;
    }

    static MockResponse ignoreEdit(BackendStub.Merchant merchant, String method, String platform, String userKey, JSONObject body) {
        JSONArray entries = list(merchant, platform);
        JSONArray added = new JSONArray();
        JSONArray already = new JSONArray();
        if (method.equals("POST") && userKey == null) {
            JSONArray wanted = body == null ? null : body.optJSONArray("entries");
            if (wanted == null) return error(400, "ENTRIES_REQUIRED", "请添加账号。");
            for (int i = 0; i < wanted.length(); i++) {
                JSONObject w = wanted.optJSONObject(i);
                String nickname = w.optString("nickname", "").trim();
                if (nickname.isEmpty()) continue;
                if (isIgnored(merchant, platform, nickname)) {
                    for (int j = 0; j < entries.length(); j++) {
                        if (entries.optJSONObject(j).optString("nickname").equals(nickname)) already.put(entries.optJSONObject(j));
                    }
                    continue;
                }
                if (entries.length() >= 100) return error(409, "IGNORED_ACCOUNTS_LIMIT_EXCEEDED", "忽略名单已满。");
                JSONObject entry = obj("id", w.optString("userId", nickname), "nickname", nickname,
                        "source", w.optString("source", "manual"), "addedAt", iso(now()));
                entries.put(entry);
                added.put(entry);
            }
        } else if (method.equals("DELETE") && userKey != null) {
            for (int i = entries.length() - 1; i >= 0; i--) {
                JSONObject e = entries.optJSONObject(i);
                if (e.optString("id").equals(userKey) || e.optString("nickname").equals(userKey)) entries.remove(i);
            }
        } else {
            return error(405, "METHOD_NOT_ALLOWED", "不支持的操作。");
        }
        return ok(obj("added", added, "alreadyPresent", already, "entries", entries, "appliedToLiveSessions", 0,
                "withdrawnQueuedReplies", 0));
    }
}
