/*
 * Backend stand-in: the distributor's channel admin under api/distributor/ (overview, customers,
 * their slots, scripts and broadcast records, suspension, activation and renewals, password
 * reset, live sessions, activation codes and their list). Seats and live seconds are the distributor's paid quota: it starts at zero,
 * and only the test-only grant endpoint adds to it. Part of the stub described in BackendStub.
 */
package stub;

import static stub.BackendStub.DAY;
import static stub.BackendStub.error;
import static stub.BackendStub.iso;
import static stub.BackendStub.now;
import static stub.BackendStub.obj;
import static stub.BackendStub.ok;
import static stub.BackendStub.put;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

final class DistributorRoutes {
    private DistributorRoutes() {
    }

    static JSONObject quota(BackendStub.Distributor d) {
        return obj("seats", d.seats, "liveSeconds", d.liveSeconds);
    }

    static int parseInt(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String state(BackendStub.Merchant m) {
        if (m.owner.suspended) return "suspended";
        if (m.accessExpiresAt == 0) return "not_activated";
        return m.accessExpiresAt > now() ? "active" : "expired";
    }

    static JSONObject customer(BackendStub stub, BackendStub.Merchant m) {
        long remaining = Math.max(0L, m.accessExpiresAt - now());
        long total = 0, last = lastLive(stub, m);
        for (BackendStub.Session s : stub.sessions.values()) {
            if (s.merchantId.equals(m.id) && s.startedAt > 0) total += (s.endedAt > 0 ? s.endedAt : now()) - s.startedAt;
        }
        return obj("merchantId", m.id, "accountName", m.name, "maskedPhone", BackendStub.masked(m.owner.username),
                "state", state(m), "expiringSoon", remaining > 0 && remaining < 3 * DAY,
                "accessExpiresAt", m.accessExpiresAt == 0 ? null : iso(m.accessExpiresAt), "accessPendingDays", 0,
                "accessRemainingSeconds", remaining, "availableSeconds", m.availableSeconds, "totalLiveSeconds", total,
                "lastLiveAt", last == 0 ? null : iso(last), "createdAt", iso(m.owner.createdAt), "source", "distributor",
                "isSelf", false, "manageable", true, "activatedAt", m.accessExpiresAt == 0 ? null : iso(m.owner.createdAt));
    }

    /** When the customer last went live, 0 for never. */
    static long lastLive(BackendStub stub, BackendStub.Merchant m) {
        long last = 0;
        for (BackendStub.Session s : stub.sessions.values()) if (s.merchantId.equals(m.id)) last = Math.max(last, s.startedAt);
        return last;
    }

    /** A page of the limit asked (1-100, 30 when none is given) of a newest-first list; nextBefore names its last item while more remain. */
    static JSONObject page(HttpUrl url, List<JSONObject> newestFirst, String key, String field) {
        int limit = Math.max(1, Math.min(100, parseInt(url.queryParameter("limit"), 30)));
        int from = 0;
        for (int i = 0; i < newestFirst.size(); i++) if (newestFirst.get(i).optString(key).equals(url.queryParameter("before"))) from = i + 1;
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(newestFirst.size(), from + limit); i++) items.put(newestFirst.get(i));
        return obj(field, items, "nextBefore", from + limit < newestFirst.size() ? newestFirst.get(from + limit - 1).optString(key) : null);
    }

    static MockResponse quotaShort(BackendStub.Distributor d) {
        return error(409, "DISTRIBUTOR_QUOTA_INSUFFICIENT", "渠道额度不足。", null,
                obj("remainingSeats", d.seats, "remainingLiveSeconds", d.liveSeconds));
    }

    /** Charges one seat and the hours from the distributor's quota and extends the customer's access. */
    static MockResponse charge(BackendStub.Distributor d, BackendStub.Merchant m, JSONObject body) {
        long days = body == null ? 0 : body.optLong("days", 0);
        long seconds = body == null ? 0 : body.optLong("hours", 0) * 3600;
        long seats = days > 0 ? 1 : 0;
        if (d.seats < seats || d.liveSeconds < seconds) return quotaShort(d);
        d.seats -= seats;
        d.liveSeconds -= seconds;
        m.accessExpiresAt = Math.max(m.accessExpiresAt, now()) + days * DAY;
        m.availableSeconds += seconds;
        return null;
    }

    static MockResponse route(BackendStub stub, BackendStub.Account account, String method, String path, HttpUrl url,
                              RecordedRequest request) {
        BackendStub.Distributor d = account.distributor;
        if (d == null) return error(403, "DISTRIBUTOR_ADMIN_REQUIRED", "需要渠道管理员权限。");
        JSONObject body = BackendStub.body(request);
        path = path.substring("api/distributor/".length());
        if (method.equals("GET") && path.equals("overview")) {
            JSONObject counts = obj("all", d.customers.size(), "not_activated", 0, "pendingFirstLogin", 0, "expiring", 0, "expired", 0, "suspended", 0);
            long live = 0;
            for (BackendStub.Merchant m : d.customers) {
                String state = state(m);
                if (!state.equals("active")) put(counts, state, counts.optLong(state) + 1);
                if (customer(stub, m).optBoolean("expiringSoon")) put(counts, "expiring", counts.optLong("expiring") + 1);
                for (BackendStub.Session s : stub.sessions.values()) if (s.merchantId.equals(m.id) && "running".equals(s.status)) live++;
            }
            long unused = 0;
            for (JSONObject code : stub.codes.values()) if (code.optString("distributorId").equals(d.id) && "unused".equals(code.optString("state"))) unused++;
            return ok(obj("distributor", obj("id", d.id, "name", d.name), "quota", quota(d), "customers", counts,
                    "codes", obj("unused", unused), "liveNowCount", live, "liveNow", obj("total", live, "ok", live, "warn", 0, "alert", 0),
                    "liveNowWorst", null));
        }
        if (path.equals("customers") && method.equals("GET")) {
            String q = url.queryParameter("q"), filter = url.queryParameter("filter"), sort = url.queryParameter("sort");
            // Newest made first; the live sorts go by the last live start, customers who never went live last.
            List<BackendStub.Merchant> ordered = new ArrayList<>(d.customers);
            Collections.reverse(ordered);
            if ("last_live_desc".equals(sort) || "last_live_asc".equals(sort)) {
                Map<BackendStub.Merchant, Long> last = new HashMap<>();
                for (BackendStub.Merchant m : ordered) last.put(m, lastLive(stub, m));
                boolean newest = sort.equals("last_live_desc");
                ordered.sort((a, b) -> last.get(a) == 0 || last.get(b) == 0 ? Boolean.compare(last.get(a) == 0, last.get(b) == 0)
                        : newest ? Long.compare(last.get(b), last.get(a)) : Long.compare(last.get(a), last.get(b)));
            }
            JSONArray items = new JSONArray();
            for (BackendStub.Merchant m : ordered) {
                JSONObject c = customer(stub, m);
                boolean wanted = filter == null || filter.equals(c.optString("state")) || filter.equals("expiring") && c.optBoolean("expiringSoon");
                if (wanted && (q == null || m.name.contains(q) || m.owner.username.contains(q))) items.put(c);
            }
            int page = Math.max(1, parseInt(url.queryParameter("page"), 1));
            int size = Math.max(1, Math.min(100, parseInt(url.queryParameter("pageSize"), 50)));
            JSONArray pageItems = new JSONArray();
            for (long i = (page - 1L) * size; i < Math.min(items.length(), (long) page * size); i++) pageItems.put(items.opt((int) i));
            return ok(obj("items", pageItems, "total", items.length(), "page", page, "pageSize", size));
        }
        if (path.equals("customers") && method.equals("POST")) {
            String username = body == null ? "" : body.optString("username", "").trim();
            if (!BackendStub.PHONE.matcher(username).matches()) return error(400, "INVALID_PHONE", "请输入正确的手机号。");
            if (stub.accounts.containsKey(username)) return error(409, "USERNAME_ALREADY_EXISTS", "该手机号已注册。");
            String password = Long.toString(Math.abs(java.util.UUID.randomUUID().getMostSignificantBits()) % 100000000L + 100000000L).substring(1);
            String name = body.optString("accountName", "").trim();
            BackendStub.Account created = stub.newAccount(username, password, name.isEmpty() ? "商户" + username.substring(7) : name);
            MockResponse refused = charge(d, created.merchant, body);
            if (refused != null) {
                stub.accounts.remove(username);
                stub.merchants.remove(created.merchant.id);
                return refused;
            }
            created.merchant.distributorId = d.id;
            d.customers.add(created.merchant);
            return ok(obj("merchantId", created.merchant.id, "maskedPhone", BackendStub.masked(username), "accountName", created.merchant.name,
                    "password", password, "accessDays", body.optLong("days"), "liveDurationSeconds", created.merchant.availableSeconds,
                    "quota", quota(d)));
        }
        if (path.equals("live-sessions") && method.equals("GET")) {
            List<JSONObject> list = new ArrayList<>();
            List<BackendStub.Session> started = new ArrayList<>(stub.sessions.values());
            Collections.reverse(started);
            started.sort((a, b) -> Long.compare(b.startedAt, a.startedAt));
            for (BackendStub.Session s : started) {
                BackendStub.Merchant m = stub.merchants.get(s.merchantId);
                if (!d.customers.contains(m) || s.startedAt == 0) continue;
                String wanted = url.queryParameter("state");
                String state = "running".equals(s.status) ? "live" : "ended";
                if (wanted != null && !wanted.isEmpty() && !wanted.equals("all") && !wanted.equals(state)) continue;
                list.add(obj("sessionId", s.id, "merchantId", m.id, "customerName", m.name, "liveSlotTitle", s.title,
                        "platformLabel", "抖音", "startedAt", iso(s.startedAt), "state", state, "detailLabel", "", "detailTone", "ok",
                        "openSeconds", (s.endedAt > 0 ? s.endedAt : now()) - s.startedAt, "billedSeconds", s.billedSeconds));
            }
            return ok(page(url, list, "sessionId", "sessions"));
        }
        if (path.equals("activation-codes") && method.equals("GET")) {
            String status = url.queryParameter("status");
            int page = Math.max(1, parseInt(url.queryParameter("page"), 1));
            int size = Math.max(1, Math.min(100, parseInt(url.queryParameter("pageSize"), 100)));
            JSONArray matching = new JSONArray();
            for (JSONObject code : stub.codes.values()) {
                if (!code.optString("distributorId").equals(d.id)) continue;
                if (status != null && !status.isEmpty() && !status.equals(code.optString("state"))) continue;
                matching.put(code);
            }
            JSONArray codes = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(matching.length(), page * size); i++) codes.put(matching.opt(i));
            return ok(obj("codes", codes, "total", matching.length(), "page", page));
        }
        if (path.equals("activation-codes") && method.equals("POST")) {
            long count = body == null ? 0 : body.optLong("count", 0);
            long days = body.optLong("days", 0), hours = body.optLong("hours", 0);
            if (count < 1) return error(400, "COUNT_REQUIRED", "请输入数量。");
            if (d.seats < count || d.liveSeconds < count * hours * 3600) return quotaShort(d);
            d.seats -= count;
            d.liveSeconds -= count * hours * 3600;
            JSONArray codes = new JSONArray();
            for (int i = 0; i < count; i++) {
                String id = stub.newId("code");
                JSONObject code = obj("id", id, "code", java.util.UUID.randomUUID().toString().substring(0, 8).toUpperCase(),
                        "days", days, "hours", hours, "state", "unused", "createdAt", iso(now()),
                        "redeemBy", iso(now() + body.optLong("redeemWithinDays", 30) * DAY), "distributorId", d.id);
                stub.codes.put(id, code);
                codes.put(code);
            }
            return ok(obj("codes", codes, "charged", obj("seats", count, "liveSeconds", count * hours * 3600), "quota", quota(d)));
        }
        Matcher m;
        if ((m = Pattern.compile("^activation-codes/([^/]+)/void$").matcher(path)).matches() && method.equals("POST")) {
            JSONObject code = stub.codes.get(m.group(1));
            if (code == null || !code.optString("distributorId").equals(d.id)) return error(404, "CODE_NOT_FOUND", "激活码不存在。");
            if (!"unused".equals(code.optString("state"))) return error(409, "CODE_NOT_VOIDABLE", "该激活码不能作废。");
            put(code, "state", "voided");
            d.seats += 1;
            d.liveSeconds += code.optLong("hours") * 3600;
            return ok(obj("code", code, "quota", quota(d)));
        }
        if ((m = Pattern.compile("^customers/([^/]+)(?:/(.+))?$").matcher(path)).matches()) {
            BackendStub.Merchant c = stub.merchantFor(account, m.group(1));
            if (c == null) return error(404, "CUSTOMER_NOT_FOUND", "客户不存在。");
            String rest = m.group(2) == null ? "" : m.group(2);
            if (method.equals("GET") && rest.isEmpty()) {
                JSONObject detail = customer(stub, c);
                JSONArray sessions = new JSONArray();
                for (BackendStub.Session s : stub.sessions.values()) {
                    if (s.merchantId.equals(c.id) && s.startedAt > 0) {
                        sessions.put(obj("sessionId", s.id, "startedAt", iso(s.startedAt), "durationSeconds",
                                (s.endedAt > 0 ? s.endedAt : now()) - s.startedAt, "billedSeconds", s.billedSeconds,
                                "state", "running".equals(s.status) ? "live" : "ended", "detail", ""));
                    }
                }
                put(detail, "sessions", sessions);
                return ok(detail);
            }
            if (method.equals("GET") && rest.equals("live-slots")) {
                JSONArray slots = new JSONArray();
                for (SlotRoutes.Slot slot : c.slots.values()) {
                    JSONObject script = slot.script == null ? null : obj("charCount", slot.script.optString("content").length(),
                            "savedAt", slot.script.opt("savedAt"), "version", slot.script.opt("version"));
                    slots.put(put(BackendStub.copy(slot.record), "script", script));
                }
                return ok(obj("slots", slots));
            }
            Matcher slotPath;
            if (method.equals("GET") && (slotPath = Pattern.compile("^live-slots/([^/]+)/script$").matcher(rest)).matches()) {
                SlotRoutes.Slot slot = c.slots.get(slotPath.group(1));
                if (slot == null) return error(404, "SLOT_NOT_FOUND", "直播位不存在。");
                JSONObject script = slot.script == null ? null : put(BackendStub.copy(slot.script), "charCount", slot.script.optString("content").length());
                return ok(obj("slot", obj("id", slot.record.opt("id"), "title", slot.record.opt("title"), "kind", slot.record.opt("kind"),
                        "isLive", slot.record.opt("isLive")), "script", script));
            }
            if (method.equals("GET") && rest.equals("broadcast")) {
                BackendStub.Session s = stub.sessions.get(String.valueOf(url.queryParameter("sessionId")));
                if (s == null || !s.merchantId.equals(c.id)) return ok(obj("segments", new JSONArray(), "hasRecord", false, "nextBefore", null));
                List<JSONObject> segments = new ArrayList<>();
                for (int i = s.segments.size() - 1; i >= 0; i--) segments.add(put(BackendStub.copy(s.segments.get(i)), "seq", i + 1));
                return ok(put(put(page(url, segments, "seq", "segments"), "hasRecord", true),
                        "session", obj("startedAt", iso(s.startedAt), "endedAt", s.endedAt == 0 ? null : iso(s.endedAt),
                                "state", "running".equals(s.status) ? "live" : "ended", "liveSlotId", "", "liveSlotTitle", s.title,
                                "scriptChangedSince", false, "detailLabel", "", "detailTone", "ok")));
            }
            if (method.equals("POST") && rest.equals("password-reset")) {
                c.owner.password = Long.toString(Math.abs(java.util.UUID.randomUUID().getMostSignificantBits()) % 100000000L + 100000000L).substring(1);
                return ok(obj("username", c.owner.username, "password", c.owner.password));
            }
            if (method.equals("POST") && rest.equals("status")) {
                String status = body == null ? "" : body.optString("status");
                if (!status.equals("suspended") && !status.equals("active")) return error(400, "STATUS_INVALID", "状态不正确。");
                c.owner.suspended = status.equals("suspended");
                return ok(obj("status", status));
            }
            if (method.equals("POST") && (rest.equals("activation") || rest.equals("renewals"))) {
                MockResponse refused = charge(d, c, body);
                if (refused != null) return refused;
                return ok(obj("customer", customer(stub, c), "quota", quota(d)));
            }
        }
        return error(404, "NOT_FOUND", "接口不存在：" + method + " " + path);
    }
}
