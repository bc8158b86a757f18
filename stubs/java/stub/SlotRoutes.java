/*
 * Backend stand-in: live slots and what they hold (store info, pasted and reference scripts,
 * welcome prompts, voices), link imports and the AI script under api/merchants/{m}/. A generated
 * script is built from the slot's own product fields. Part of the stub described in BackendStub.
 */
package stub;

import static stub.BackendStub.error;
import static stub.BackendStub.iso;
import static stub.BackendStub.now;
import static stub.BackendStub.obj;
import static stub.BackendStub.ok;
import static stub.BackendStub.put;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

final class SlotRoutes {
    static final Pattern GOODS_LINK = Pattern.compile("https?://(?:v|haohuo|www)\\.douyin\\.com/[A-Za-z0-9_/?=&.-]+");

    /** One slot: its record, store info, scripts and welcome prompts. */
    static final class Slot {
        JSONObject record;
        String contentType = "";
        JSONArray items = new JSONArray();
        int revision = 1;
        String linkImportId = "";
        JSONObject review;
        JSONObject script;
        int scriptVersion;
        String candidateId = "", candidate = "", generationId = "";
        JSONArray welcomePrompts = new JSONArray();
    }

    private SlotRoutes() {
    }

    static Map<String, Slot> slots(BackendStub.Merchant merchant) {
        return merchant.slots;
    }

    static Slot create(BackendStub stub, BackendStub.Merchant merchant, String kind, String title) {
        Slot slot = new Slot();
        slot.record = obj("id", stub.newId("slot"), "kind", kind, "title", title.isEmpty() ? "未命名直播位" : title,
                "isLive", false, "origin", "app", "status", "materials_incomplete", "source", kind, "updatedAt", iso(now()),
                "goodsCount", 0, "progress", 100, "locked", false, "readOnly", false, "hidden", false,
                "voiceMode", "single", "hostVoice", null, "assistantVoice", null, "content", "");
        slots(merchant).put(slot.record.optString("id"), slot);
        return slot;
    }

    /** The script text built from the slot's own product fields. */
    static String generate(Slot slot, String requirement) {
        StringBuilder text = new StringBuilder("欢迎来到直播间！今天给大家介绍：" + slot.record.optString("title") + "。");
        for (int i = 0; i < slot.items.length(); i++) {
            JSONObject item = slot.items.optJSONObject(i);
            text.append(item.optString("key")).append("：").append(item.optString("value")).append("。");
        }
        if (requirement != null && !requirement.isEmpty()) text.append(requirement).append("。");
        return text.append("喜欢的朋友点击下方链接下单吧！").toString();
    }

    /** The slot's status as the slots tab reads it: what the slot still lacks before it can be played. */
    static String status(Slot slot) {
        if (!slot.candidateId.isEmpty()) return "candidate_pending";
        if (slot.script != null && !slot.script.optString("content").isEmpty()) return "playable";
        if ("pasted_script".equals(slot.record.optString("kind"))) return "script_empty";
        return slot.items.length() == 0 ? "materials_incomplete" : "ready_to_generate";
    }

    static JSONObject detail(Slot slot) {
        put(slot.record, "status", status(slot));
        put(slot.record, "goodsCount", slot.items.length());
        return obj("slot", put(BackendStub.copy(slot.record), "listOnly", false),
                "storeInfo", obj("contentType", slot.contentType, "items", slot.items),
                "revision", slot.revision, "linkImportId", slot.linkImportId.isEmpty() ? null : slot.linkImportId,
                "importReview", slot.review);
    }

    static JSONObject scriptState(Slot slot) {
        return obj("script", slot.script, "candidateId", slot.candidateId.isEmpty() ? null : slot.candidateId,
                "stale", false, "liveLocked", slot.record.optBoolean("isLive"));
    }

    static MockResponse route(BackendStub stub, BackendStub.Merchant merchant, String method, String path, RecordedRequest request) {
        JSONObject body = BackendStub.body(request);
        if (body == null) body = new JSONObject();
        if (path.equals("live-slots") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Slot slot : slots(merchant).values()) list.put(put(put(slot.record, "status", status(slot)), "script", slot.script == null ? null
                    : obj("charCount", slot.script.optString("content").length())));
            JSONObject current = null;
            for (BackendStub.Session s : stub.sessions.values()) {
                if (s.merchantId.equals(merchant.id) && "running".equals(s.status)) {
                    current = obj("id", s.id, "liveSlotId", s.title, "title", s.title, "startedAt", iso(s.startedAt));
                }
            }
            return ok(obj("slots", list, "current", current, "processing", "", "preparingSlotId", "", "linkImport", null));
        }
        if (path.equals("live-slots") && method.equals("POST")) {
            String kind = body.optString("kind", "store_product");
            String aiScriptId = body.optString("aiScriptId");
            JSONObject generation = merchant.aiGeneration;
            if (!aiScriptId.isEmpty()) {
                if (generation == null || !aiScriptId.equals(generation.optString("id"))) {
                    return error(404, "AI_SCRIPT_NOT_FOUND", "AI 脚本不存在。");
                }
                if (!merchant.aiGenerationSlotId.isEmpty()) {
                    return error(409, "AI_SCRIPT_ALREADY_CONSUMED", "AI 脚本已生成直播位。", null,
                            obj("liveSlotId", merchant.aiGenerationSlotId));
                }
            }
            Slot slot = create(stub, merchant, kind, body.optString("title", "").trim());
            String content = body.optString("content").isEmpty() && !aiScriptId.isEmpty()
                    ? generation.optString("script") : body.optString("content");
            if (!content.isEmpty()) {
                put(slot.record, "content", content);
                slot.script = obj("content", content, "savedAt", iso(now()), "version", ++slot.scriptVersion);
            }
            if (!aiScriptId.isEmpty()) merchant.aiGenerationSlotId = slot.record.optString("id");
            slot.linkImportId = body.optString("linkImportId", "");
            return ok(obj("slot", put(slot.record, "status", status(slot))));
        }
        if (path.equals("ai-script") && method.equals("GET")) {
            boolean usable = MerchantRoutes.usable(merchant);
            JSONObject generation = merchant.aiGeneration == null ? null : BackendStub.copy(merchant.aiGeneration);
            // A new generation is reported as processing once, then as completed.
            if (generation != null) put(merchant.aiGeneration, "state", "completed");
            return ok(obj("enabled", true, "status", "idle", "eligible", usable, "reason", usable ? null : "account_unusable",
                    "maxSeconds", 3600, "unlimited", false, "trial", false, "generation", generation, "start", null));
        }
        if (path.equals("ai-script/runs") && method.equals("POST")) {
            if (!MerchantRoutes.usable(merchant)) return error(403, "ACCOUNT_NOT_ACTIVATED", "账号未开通，请联系服务商。");
            if (merchant.availableSeconds < body.optLong("maxSeconds", 0)) return error(409, "AI_SCRIPT_DURATION_INSUFFICIENT", "直播时长不足。");
            // An accepted run takes its time off the live time, as the charge sheet tells.
            merchant.availableSeconds -= body.optLong("maxSeconds", 0);
            String prompt = body.optString("prompt").trim();
            merchant.aiGeneration = obj("id", stub.newId("gen"), "state", "processing",
                    "title", prompt.length() > 20 ? prompt.substring(0, 20) : prompt,
                    "script", "欢迎来到直播间！" + prompt + "。喜欢的朋友点击下方链接下单吧！",
                    "maxSeconds", body.optLong("maxSeconds", 3600));
            merchant.aiGenerationSlotId = "";
            return ok(obj("generationId", merchant.aiGeneration.optString("id")));
        }
        if (path.equals("link-imports") && method.equals("POST")) return linkImport(stub, merchant, body);
        if (path.equals("link-imports/parse") && method.equals("POST")) return parseLinks(body.optString("text", ""));
        Matcher m;
        if ((m = Pattern.compile("^link-imports/([^/]+)(?:/(retry|cancel|finish|pick))?$").matcher(path)).matches()) {
            JSONObject imp = stub.imports.get(m.group(1));
            if (imp == null) return error(404, "LINK_IMPORT_NOT_FOUND", "导入任务不存在。");
            String action = m.group(2);
            if (action == null) return ok(obj("import", imp));
            if (action.equals("cancel")) put(imp, "state", "cancelled");
            if (action.equals("finish")) put(imp, "state", "picking");
            if (action.equals("retry")) {
                // Reads the failed links again; the import can be picked once any good is read.
                JSONArray rows = imp.optJSONArray("links"), goods = imp.optJSONObject("pick").optJSONArray("goods"), again = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    again.put("failed".equals(row.optString("state")) ? readLink(stub, row.optString("shareText"), i, goods) : row);
                }
                put(imp, "links", again);
                put(imp, "state", goods.length() > 0 ? "picking" : "failed");
                put(imp, "reason", goods.length() > 0 ? JSONObject.NULL : "no_goods");
                put(imp.optJSONObject("pick"), "partial", goods.length() < rows.length());
            }
            if (action.equals("pick")) {
                JSONArray titles = body.optJSONArray("titles");
                if (titles == null || titles.length() == 0) return error(400, "PICK_REQUIRED", "请选择商品。");
                Slot slot = create(stub, merchant, "store_product", imp.optJSONObject("pick").optString("storeName"));
                fill(slot, imp.optJSONObject("pick"), titles);
                slot.linkImportId = imp.optString("id");
                put(imp, "state", "consumed");
                put(imp, "liveSlotId", slot.record.optString("id"));
            }
            return ok(obj("import", imp));
        }
        if (!(m = Pattern.compile("^live-slots/([^/]+)(?:/(.+))?$").matcher(path)).matches()) return null;
        Slot slot = slots(merchant).get(m.group(1));
        if (slot == null) return error(404, "LIVE_SLOT_NOT_FOUND", "直播位不存在。");
        String rest = m.group(2) == null ? "" : m.group(2);
        switch (method + " " + rest) {
            case "GET ":
                return ok(detail(slot));
            case "DELETE ":
                if (slot.record.optBoolean("isLive")) return error(409, "LIVE_LOCKED", "直播中不能删除。");
                slots(merchant).remove(m.group(1));
                return BackendStub.json(200, new JSONObject());
            case "POST copy": {
                Slot copy = create(stub, merchant, slot.record.optString("kind"), slot.record.optString("title") + " 副本");
                for (int i = 0; i < slot.items.length(); i++) copy.items.put(slot.items.opt(i));
                copy.script = slot.script;
                return ok(obj("slot", copy.record));
            }
            case "PUT store-info":
            case "PUT pasted-script":
            case "POST store-info/items": {
                if (body.has("revision") && body.optInt("revision") != slot.revision) return error(409, "MATERIALS_VERSION_CONFLICT", "内容已在别处修改。");
                slot.revision++;
                if (!body.optString("title").isEmpty()) put(slot.record, "title", body.optString("title"));
                if (rest.equals("pasted-script")) {
                    put(slot.record, "content", body.optString("content"));
                    slot.script = obj("content", body.optString("content"), "savedAt", iso(now()), "version", ++slot.scriptVersion);
                } else {
                    JSONArray items = body.optJSONArray("items");
                    if (method.equals("PUT") || body.optBoolean("replace")) slot.items = new JSONArray();
                    for (int i = 0; items != null && i < items.length(); i++) slot.items.put(items.opt(i));
                    if (!body.optString("contentType").isEmpty()) slot.contentType = body.optString("contentType");
                }
                put(slot.record, "updatedAt", iso(now()));
                return ok(detail(slot));
            }
            case "GET reference-script":
                return ok(scriptState(slot));
            case "PUT reference-script": {
                if (slot.script != null && body.has("baseVersion") && body.optInt("baseVersion") != slot.script.optInt("version")) {
                    return error(409, "SCRIPT_VERSION_CONFLICT", "脚本已在别处修改。");
                }
                slot.script = obj("content", body.optString("content"), "savedAt", iso(now()), "version", ++slot.scriptVersion);
                slot.candidateId = "";
                return ok(scriptState(slot));
            }
            case "POST reference-script/generations": {
                if (!MerchantRoutes.usable(merchant)) return error(403, "ACCOUNT_NOT_ACTIVATED", "账号未开通，请联系服务商。");
                slot.candidateId = stub.newId("cand");
                slot.candidate = generate(slot, body.optString("requirement"));
                slot.generationId = stub.newId("gen");
                return ok(obj("generationId", slot.generationId, "status", "candidate_ready", "candidateId", slot.candidateId,
                        "reason", null, "content", slot.candidate));
            }
            case "POST welcome-prompts/check":
                return ok(checkPrompts(body.optString("text"), body.optInt("maxChars", 30)));
            case "PUT welcome-prompts": {
                JSONArray prompts = body.optJSONArray("welcomePrompts");
                slot.welcomePrompts = prompts == null ? new JSONArray() : prompts;
                return ok(obj("welcomePrompts", slot.welcomePrompts));
            }
            case "PUT voices": {
                String mode = body.optString("voiceMode", "single");
                put(slot.record, "voiceMode", mode);
                put(slot.record, "hostVoice", voice(stub, merchant, body.optString("hostVoiceId")));
                put(slot.record, "assistantVoice", "dual".equals(mode) ? voice(stub, merchant, body.optString("assistantVoiceId")) : null);
                return ok(obj("slot", slot.record));
            }
            default:
        }
        if (method.equals("GET") && rest.matches("reference-script/generations/[^/]+")) {
            String id = rest.split("/")[2];
            if (slot.candidateId.isEmpty() || !(id.equals(slot.generationId) || id.equals(slot.candidateId))) {
                return error(404, "GENERATION_NOT_FOUND", "生成任务不存在。");
            }
            return ok(obj("generationId", slot.generationId, "status", "candidate_ready", "candidateId", slot.candidateId,
                    "reason", null, "content", slot.candidate));
        }
        if (method.equals("POST") && rest.matches("reference-script/candidates/[^/]+/accept")) {
            String id = rest.split("/")[2];
            if (!id.equals(slot.candidateId)) return error(404, "CANDIDATE_NOT_FOUND", "候选脚本不存在。");
            slot.script = obj("content", body.optString("content", slot.candidate), "savedAt", iso(now()), "version", ++slot.scriptVersion);
            slot.candidateId = "";
            return ok(scriptState(slot));
        }
        return error(404, "NOT_FOUND", "接口不存在：" + method + " " + path);
    }

    /**
     * Puts the picked goods (by title) into the slot under the store form's keys: the pick's store as
     * brand.name, each good as product.<itemId>.name and .priceText from what its link gave. The review
     * lists per good its flags (price_missing for a good read without a price) and the fields to check.
     */
    static void fill(Slot slot, JSONObject pick, JSONArray titles) {
        if (!pick.optString("storeName").isEmpty()) slot.items.put(obj("key", "brand.name", "value", pick.optString("storeName")));
        JSONArray goods = pick.optJSONArray("goods"), products = new JSONArray(), review = new JSONArray();
        for (int i = 0; i < titles.length(); i++) {
            for (int j = 0; j < goods.length(); j++) {
                JSONObject good = goods.optJSONObject(j);
                if (!good.optString("title").equals(titles.optString(i))) continue;
                String id = good.optString("itemId"), price = good.optString("price");
                JSONArray flags = new JSONArray();
                slot.items.put(obj("key", "product." + id + ".name", "value", good.optString("title")));
                if (price.isEmpty()) {
                    flags.put("price_missing");
                    review.put("product." + id + ".priceText");
                } else {
                    slot.items.put(obj("key", "product." + id + ".priceText", "value", price));
                }
                products.put(obj("key", id, "itemId", id, "note", "", "flags", flags));
                break;
            }
        }
        slot.review = obj("products", products, "review", review, "warnings", new JSONArray());
    }

    static JSONObject voice(BackendStub stub, BackendStub.Merchant merchant, String versionId) {
        if (versionId == null || versionId.isEmpty()) return null;
        JSONArray profiles = MerchantRoutes.voices(stub, merchant).optJSONArray("profiles");
        JSONArray versions = MerchantRoutes.voices(stub, merchant).optJSONArray("versions");
        for (int i = 0; i < versions.length(); i++) {
            if (versions.optJSONObject(i).optString("id").equals(versionId)) {
                String profileId = versions.optJSONObject(i).optString("voiceProfileId");
                for (int j = 0; j < profiles.length(); j++) {
                    if (profiles.optJSONObject(j).optString("id").equals(profileId)) {
                        return obj("voiceId", versionId, "name", profiles.optJSONObject(j).optString("displayName"));
                    }
                }
            }
        }
        return obj("voiceId", versionId, "name", versionId);
    }

    /** Splits welcome prompts by line: each is trimmed, and flagged when too long or repeated. */
    static JSONObject checkPrompts(String text, int maxChars) {
        JSONArray segments = new JSONArray();
        List<String> seen = new ArrayList<>();
        int accepted = 0;
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            String issue = null;
            int length = line.codePointCount(0, line.length());
            if (length > maxChars) issue = "too_long";
            else if (seen.contains(line)) issue = "duplicate";
            else if (!line.equals(raw)) issue = "trimmed";
            seen.add(line);
            if (issue == null || issue.equals("trimmed")) accepted++;
            segments.put(obj("text", line, "issue", issue, "overflow", Math.max(0, length - maxChars)));
        }
        return obj("acceptedCount", accepted, "segments", segments);
    }

    /** Short links (v.douyin.com) in pasted text; repeats and other links come back as issues. */
    static MockResponse parseLinks(String text) {
        JSONArray links = new JSONArray();
        JSONArray issues = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (String line : text.split("[\\r\\n]+")) {
            Matcher m = Pattern.compile("https?://[^\\s]+").matcher(line);
            while (m.find()) {
                String url = m.group();
                if (!url.toLowerCase().matches("https?://v\\.douyin\\.com/[a-z0-9_-]+/?")) {
                    issues.put(obj("url", url, "reason", "not_douyin_short_link"));
                } else if (seen.contains(url)) {
                    issues.put(obj("url", url, "reason", "duplicate"));
                } else {
                    seen.add(url);
                    links.put(obj("url", url, "label", line.replace(url, "").trim()));
                }
            }
        }
        return ok(obj("links", links, "issues", issues));
    }

    static MockResponse linkImport(BackendStub stub, BackendStub.Merchant merchant, JSONObject body) {
        JSONArray links = body.optJSONArray("links");
        // The paste screen sends its links as one text, a line each.
        if (links == null && !body.optString("links", "").trim().isEmpty()) links = new JSONArray(java.util.Arrays.asList(body.optString("links").trim().split("\n")));
        if (links == null || links.length() == 0) return error(400, "LINKS_REQUIRED", "请粘贴商品链接。");
        if (links.length() > 6) return error(400, "TOO_MANY_LINKS", "一次最多导入 6 个链接。");
        JSONArray rows = new JSONArray();
        JSONArray goods = new JSONArray();
        for (int i = 0; i < links.length(); i++) {
            rows.put(readLink(stub, links.optString(i).trim(), i, goods));
        }
        String id = stub.newId("imp");
        JSONObject imp = obj("id", id, "state", goods.length() > 0 ? "picking" : "failed",
                "reason", goods.length() > 0 ? null : "no_goods", "liveSlotId", null, "links", rows,
                "pick", obj("storeName", merchant.name, "partial", goods.length() < links.length(), "maxPicks", 3, "goods", goods));
        stub.imports.put(id, imp);
        return ok(obj("import", imp));
    }

    /**
     * Reads share text i ("label ¥price URL") into its row, and its good into goods: its link is what is read, with
     * the price the text gives, if any; while the reader is down (test-only/link-reader) it times out.
     */
    static JSONObject readLink(BackendStub stub, String text, int i, JSONArray goods) {
        Matcher link = Pattern.compile("https?://\\S+").matcher(text), price = Pattern.compile("[¥￥](\\d+(?:\\.\\d+)?)").matcher(text);
        String url = link.find() ? link.group() : text;
        boolean ok = !stub.linkReaderDown && GOODS_LINK.matcher(url).find();
        String title = ok ? "商品" + (i + 1) : "";
        if (ok) goods.put(obj("title", title, "name", title, "price", price.find() ? price.group(1) : "", "itemId", Integer.toString(url.hashCode() & 0x7fffffff), "specs", new JSONArray()));
        return obj("url", url, "shareText", text, "title", title, "state", ok ? "read" : "failed", "reason", ok ? null : stub.linkReaderDown ? "reader_timeout" : "unsupported_link", "pending", false);
    }
}
