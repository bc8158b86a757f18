package app.live;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the live slots of one merchant: the slot list, store info, the reference script and
 * the welcome prompts. Every call goes through request, so network, parse and status failures all
 * reach callers as ApiException2. Paths sit under "api/merchants/{m}/live-slots".
 */
public final class ApiClient3 {
    public static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    public final OkHttpClient http;

    public ApiClient3(OkHttpClient http) {
        if (http == null) {
            throw new IllegalArgumentException("HTTP client is required.");
        }
        this.http = http;
    }

    /** A request or idempotency key: the prefix, a dash and a random UUID. */
    public static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    public static String slotsPath(String merchantId) throws ApiException2 {
        if (merchantId == null || !ApiClient.merchantIdPattern.matcher(merchantId).matches()) {
            throw new ApiException2(0, "INVALID_MERCHANT", "商户信息无效，请重新登录。");
        }
        return "api/merchants/" + merchantId + "/live-slots";
    }

    public static String slotUrl(String backendUrl, String merchantId, String slotId) throws ApiException2 {
        return LiveHelpers.resolveBackendUrl(backendUrl,
                slotsPath(merchantId) + "/" + pathId(slotId));
    }

    /** Ids go into paths as they are: 1 to 128 letters, digits, '_', '.' or '-'. */
    public static String pathId(String id) throws ApiException2 {
        if (id == null || !ApiClient2.ID_PATTERN.matcher(id).matches()) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
        return id;
    }

    public static String bearerHeader(String token) {
        return "Bearer " + (token == null ? "" : token);
    }

    /**
     * Sends one JSON call. A null body sends GET (or an empty body for other methods); a non-empty
     * key goes out as Idempotency-Key. The error envelope is {error:{code,reason,message}} or the
     * same fields at the top level; transport failures become NETWORK_ERROR with status 0.
     */
    public final JSONObject request(String method, String url, String token, JSONObject body, String key)
            throws ApiException2 {
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(url);
        builder.addHeader("Authorization", bearerHeader(token));
        if (key != null && !key.isEmpty()) {
            builder.addHeader("Idempotency-Key", key);
        }
        builder.setMethod(method, body == null && "GET".equals(method) ? null
                : RequestBody.create(body == null ? "{}" : body.toString(), JSON_TYPE));
        return execute(builder.build());
    }

    public final JSONObject execute(Request request) throws ApiException2 {
        try (Response response = http.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String text = responseBody == null ? "" : responseBody.string();
            JSONObject data;
            try {
                data = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiException2(response.code(), "INVALID_RESPONSE", "服务响应格式不正确。");
            }
            if (!response.isSuccessful()) {
                JSONObject error = data.optJSONObject("error");
                JSONObject source = error == null ? data : error;
                // The error's details (liveSlotId, generationId, ...) are what callers read from it.
                JSONObject details = source.optJSONObject("details");
                throw new ApiException2(response.code(), source.optString("code", "REQUEST_FAILED"),
                        source.optString("message", ""), source.optString("reason", ""),
                        details != null ? details : source);
            }
            return data;
        } catch (IOException e) {
            throw new ApiException2(0, "NETWORK_ERROR", "无法连接后端服务，请检查网络。");
        }
    }

    /**
     * The slot list as the backend sends it: {slots:[…], current:{…}|null, processing?,
     * preparingSlotId?, linkImport?}.
     */
    public static DecodedSlotsPayload parseSlots(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ArrayList<LiveSlot> slots = new ArrayList<>();
        JSONArray array = object.optJSONArray("slots");
        for (int i = 0; array != null && i < array.length(); i++) {
            slots.add(parseSlot(array.getJSONObject(i)));
        }
        // The current slot: {id, liveSlotId, title, startedAt}.
        JSONObject current = object.optJSONObject("current");
        String processing = object.optString("processing", "");
        String preparingSlotId = object.optString("preparingSlotId", "");
        return new DecodedSlotsPayload(json, slots, current == null ? null
                : new CandidateStatus(0, current.optString("id"), current.optString("liveSlotId"),
                        current.optString("title"), current.isNull("startedAt") ? null : current.optString("startedAt")),
                processing.isEmpty() ? null : new MessageText(processing),
                preparingSlotId.isEmpty() ? null : new MessageText(preparingSlotId),
                parseLinkImport(object.optJSONObject("linkImport")));
    }

    /**
     * The merchant's running link import, shown as the list's card: {id, state, reason, total,
     * done, queued, finishing}. Consumed and cancelled imports show no card.
     */
    public static OrganizeProgress parseLinkImport(JSONObject item) {
        if (item == null || item.optString("id", "").isEmpty()) {
            return null;
        }
        OrganizeProgress progress = new OrganizeProgress();
        progress.id = item.optString("id", "");
        progress.state = item.optString("state", "");
        progress.reason = item.optString("reason", "");
        progress.total = item.optInt("total", 0);
        progress.done = item.optInt("done", 0);
        progress.queued = item.optInt("queued", 0);
        progress.finishing = item.optBoolean("finishing", false);
        return progress;
    }

    /**
     * {id, kind, title, isLive, liveDetailLabel, liveDetailTone, script:{charCount}, origin, status,
     * source, scheduledAt, updatedAt, goodsCount?, progress?, locked, readOnly, hidden, voiceMode,
     * hostVoice:{voiceId, name}?, assistantVoice:{voiceId, name}?, content}.
     */
    public static LiveSlot parseSlot(JSONObject slot) {
        JSONObject script = slot.optJSONObject("script");
        LiveSlot result = new LiveSlot(slot.optString("id", ""), slot.optString("kind", ""), slot.optString("title", ""),
                slot.optBoolean("isLive", false), slot.optString("liveDetailLabel", null),
                slot.optString("liveDetailTone", null),
                script == null ? null : new InteractionInsert(0, Math.max(0L, script.optLong("charCount", 0L))),
                slot.optString("origin", null));
        result.status = slot.optString("status", "");
        result.source = slot.optString("source", "");
        result.scheduledAt = slot.isNull("scheduledAt") ? null : slot.optString("scheduledAt", null);
        result.dueAt = slot.isNull("updatedAt") ? null : slot.optString("updatedAt", null);
        result.hasCount = slot.has("goodsCount") && !slot.isNull("goodsCount");
        result.count = slot.optInt("goodsCount", 0);
        result.progressKnown = slot.has("progress") && !slot.isNull("progress");
        result.progress = slot.optInt("progress", 0);
        result.locked = slot.optBoolean("locked", false);
        result.readOnly = slot.optBoolean("readOnly", false);
        result.hidden = slot.optBoolean("hidden", false);
        result.layout = slot.optString("voiceMode", "single");
        result.primaryCredential = parseVoice(slot.optJSONObject("hostVoice"));
        result.secondaryCredential = parseVoice(slot.optJSONObject("assistantVoice"));
        result.content = slot.optString("content", "");
        return result;
    }

    /** A slot's voice as a Credential: the voice id, its shown name, and whether one is set. */
    public static Credential parseVoice(JSONObject voice) {
        return voice == null ? null
                : new Credential(voice.optString("voiceId", ""), voice.optString("name", ""), !voice.optString("voiceId", "").isEmpty());
    }

    public final DecodedSlotsPayload fetchSlots(String backendUrl, String merchantId, String token)
            throws ApiException2 {
        JSONObject data = request("GET", LiveHelpers.resolveBackendUrl(backendUrl, slotsPath(merchantId)), token, null, null);
        try {
            return parseSlots(data.toString());
        } catch (JSONException e) {
            throw new ApiException2(200, "INVALID_RESPONSE", "服务响应格式不正确。");
        }
    }

    /**
     * Creates a slot of the given kind ("store_product", "pasted_script", …). The request key keeps
     * a retried create from making a second slot. A slot made from an AI script names it
     * (aiScriptId) and sends the script only when it was edited (content).
     */
    public final LiveSlot createLiveSlot(String backendUrl, String merchantId, String token, String kind,
            String title, String requestKey, String linkImportId, String aiScriptId, String content)
            throws ApiException2 {
        try {
            JSONObject body = new JSONObject().put("kind", kind).put("title", title == null ? "" : title);
            if (linkImportId != null) body.put("linkImportId", linkImportId);
            if (aiScriptId != null) body.put("aiScriptId", aiScriptId);
            if (content != null) body.put("content", content);
            JSONObject data = request("POST", LiveHelpers.resolveBackendUrl(backendUrl, slotsPath(merchantId)),
                    token, body, requestKey);
            return parseSlot(data.optJSONObject("slot") == null ? data : data.getJSONObject("slot"));
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** Copies a slot under a new id; copyKey keeps a resent copy from making two. */
    public final LiveSlot copySlot(String backendUrl, String merchantId, String slotId, String token, String copyKey)
            throws ApiException2 {
        JSONObject data = request("POST", slotUrl(backendUrl, merchantId, slotId) + "/copy", token, new JSONObject(), copyKey);
        return parseSlot(data.optJSONObject("slot") == null ? data : data.optJSONObject("slot"));
    }

    /** One slot with its store info: {slot:{…}, storeInfo:{…}, linkImportId?}. */
    public final RequestConfig fetchSlot(String backendUrl, String merchantId, String slotId, String token)
            throws ApiException2 {
        return parseStoreInfo(request("GET", slotUrl(backendUrl, merchantId, slotId), token, null, null));
    }

    /**
     * Saves the store info form: its title, content type and the dotted key/value items
     * ("brand.name", "product.p1a2b3c4d5e6.priceText", …); confirmed accepts the goods an import
     * flagged for review. revision is the draft revision the form was loaded at.
     */
    public final RequestConfig saveStoreInfo(String backendUrl, String merchantId, String slotId, String token,
            int revision, String title, String contentType, List items, boolean confirmed) throws ApiException2 {
        try {
            JSONArray array = new JSONArray();
            for (Object item : items == null ? new ArrayList() : items) {
                KeyValue entry = (KeyValue) item;
                array.put(new JSONObject().put("key", entry.name).put("value", entry.value));
            }
            JSONObject body = new JSONObject().put("revision", revision).put("title", title)
                    .put("contentType", contentType == null ? "" : contentType).put("items", array)
                    .put("confirmed", confirmed);
            return parseStoreInfo(request("PUT", slotUrl(backendUrl, merchantId, slotId) + "/store-info", token, body, null));
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** Stores a pasted script as the slot's script, based on the revisions the form was loaded at. */
    public final RequestConfig pasteScript(String backendUrl, String merchantId, String slotId, String token,
            int revision, int scriptVersion, String title, String content, String sourceUrl) throws ApiException2 {
        try {
            JSONObject body = new JSONObject().put("revision", revision).put("scriptVersion", scriptVersion)
                    .put("title", title).put("content", content).put("sourceUrl", sourceUrl == null ? "" : sourceUrl);
            return parseStoreInfo(request("PUT", slotUrl(backendUrl, merchantId, slotId) + "/pasted-script", token, body, null));
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** Puts the goods picked in a link import into the slot's store info. */
    public final RequestConfig applyItems(String backendUrl, String merchantId, String slotId, String token,
            int revision, String kindId, String message, List items, boolean replace) throws ApiException2 {
        try {
            JSONObject body = new JSONObject().put("revision", revision).put("items", new JSONArray(items))
                    .put("replace", replace);
            return parseStoreInfo(request("POST", slotUrl(backendUrl, merchantId, slotId) + "/store-info/items",
                    token, body, null));
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /**
     * A slot's store info draft: {slot:{…, listOnly}, storeInfo:{contentType, items:[{key, value}]},
     * revision, linkImportId?, importReview?}. The whole answer is kept as the payload (the cached
     * draft), the content type as message and the items as KeyValue entries; a link import's review
     * becomes the import state's lists.
     */
    public static RequestConfig parseStoreInfo(JSONObject data) {
        JSONObject slot = data.optJSONObject("slot");
        JSONObject info = data.optJSONObject("storeInfo");
        String linkImportId = data.optString("linkImportId", "");
        ArrayList<KeyValue> items = new ArrayList<>();
        JSONArray array = info == null ? null : info.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                items.add(new KeyValue(item.optString("key", ""), item.optString("value", "")));
            }
        }
        LiveSlot liveSlot = parseSlot(slot == null ? new JSONObject() : slot);
        liveSlot.listOnly = slot != null && slot.optBoolean("listOnly", false);
        return new RequestConfig(data.toString(), liveSlot, info == null ? "" : info.optString("contentType", ""),
                data.optInt("revision", 0), items.size(), new ReadOnlyList(0L, items),
                linkImportId.isEmpty() ? null : new DraftRecoveryStore(linkImportId, 0, parseReview(data.optJSONObject("importReview"))));
    }

    /**
     * {products:[{key, itemId, note, flags:[…]}], review:[…], warnings:[…]}: one ContentPayload per
     * product key (name key, id itemId, summary note, items flags), then the items to review and the
     * warnings; null without a review.
     */
    public static ImmutableLists parseReview(JSONObject review) {
        if (review == null) {
            return null;
        }
        ArrayList<ContentPayload> products = new ArrayList<>();
        JSONArray array = review.optJSONArray("products");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject product = array.optJSONObject(i);
            if (product != null) {
                products.add(new ContentPayload(product.optString("key", ""), product.optString("itemId", ""),
                        product.optString("note", ""), strings(product.optJSONArray("flags")), new ArrayList()));
            }
        }
        return new ImmutableLists(products, strings(review.optJSONArray("review")),
                strings(review.optJSONArray("warnings")), new ArrayList());
    }

    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /** The saved reference script of a slot, with the candidate of a running generation. */
    public final ApiMeta fetchScript(String backendUrl, String merchantId, String slotId, String token)
            throws ApiException2 {
        return parseMeta(request("GET", slotUrl(backendUrl, merchantId, slotId) + "/reference-script", token, null, null));
    }

    public static ApiMeta parseMeta(JSONObject data) {
        JSONObject script = data.optJSONObject("script");
        return new ApiMeta(data.toString(), script == null ? null
                : new ScriptDocument(script.optString("content", ""), script.optString("savedAt", ""), script.optInt("version", 0)),
                data.isNull("candidateId") ? "" : data.optString("candidateId", ""),
                data.optBoolean("stale", false), script == null ? "" : script.optString("savedAt", ""),
                data.optBoolean("liveLocked", false), data.optString("generationId", ""));
    }

    /** Saves an edited script; version is the one it was based on, so a stale save gets 409. */
    public final void submitScript(int version, String backendUrl, String merchantId, String slotId,
            String token, String content) throws ApiException2 {
        try {
            request("PUT", slotUrl(backendUrl, merchantId, slotId) + "/reference-script", token,
                    new JSONObject().put("content", content).put("baseVersion", version), null);
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /**
     * The state of a generation, or of the generation behind a candidate, by its id: the candidate's
     * id, the status ("queued", "generating", "candidate_ready", "failed", ...), the candidate's text
     * and why it is not usable (reason).
     */
    public final CandidateStatus generate(String backendUrl, String merchantId, String slotId, String id,
            String token) throws ApiException2 {
        JSONObject data = request("GET", slotUrl(backendUrl, merchantId, slotId) + "/reference-script/generations/"
                + pathId(id), token, null, null);
        return new CandidateStatus(0, data.isNull("candidateId") ? "" : data.optString("candidateId"),
                data.optString("status"), data.optString("content"),
                data.isNull("reason") ? null : data.optString("reason", null));
    }

    /**
     * Starts a generation from the generate dialog's requirement; requestKey keeps a resent tap from
     * starting two. Answers the generation id that the script screen then polls.
     */
    public final String generateScript(String backendUrl, String merchantId, String slotId, String token,
            String requirement, String requestKey) throws ApiException2 {
        try {
            JSONObject data = request("POST", slotUrl(backendUrl, merchantId, slotId) + "/reference-script/generations",
                    token, new JSONObject().put("requirement", requirement == null ? "" : requirement), requestKey);
            return data.optString("generationId", "");
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** Accepts a ready candidate as the slot's script. */
    public final void submit(int version, String backendUrl, String merchantId, String slotId, String candidateId,
            String token, String content) throws ApiException2 {
        try {
            request("POST", slotUrl(backendUrl, merchantId, slotId) + "/reference-script/candidates/"
                    + pathId(candidateId) + "/accept", token,
                    new JSONObject().put("baseVersion", version).put("content", content == null ? "" : content), null);
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** Accepts a ready candidate as it stands, with no edits. */
    public final void acceptCandidate(String backendUrl, String merchantId, String slotId, String candidateId,
            String token) throws ApiException2 {
        request("POST", slotUrl(backendUrl, merchantId, slotId) + "/reference-script/candidates/"
                + pathId(candidateId) + "/accept", token, new JSONObject(), null);
    }

    /**
     * Puts voices on a slot: the layout, the host voice and the assistant voice (null in single
     * mode). A failure with an unknown outcome is checked by reading the slot back through send.
     */
    public final void sendRequest(String backendUrl, String merchantId, String slotId, String token,
            String hostVoiceId, String assistantVoiceId, boolean dual) throws ApiException2 {
        try {
            request("PUT", slotUrl(backendUrl, merchantId, slotId) + "/voices", token,
                    new JSONObject().put("voiceMode", dual ? "dual" : "single").put("hostVoiceId", hostVoiceId)
                            .put("assistantVoiceId", assistantVoiceId == null ? JSONObject.NULL : assistantVoiceId),
                    null);
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** The slot as it stands now, with the voices it holds. */
    public final LiveSlot send(String backendUrl, String merchantId, String slotId, String token)
            throws ApiException2 {
        JSONObject data = request("GET", slotUrl(backendUrl, merchantId, slotId), token, null, null);
        return parseSlot(data.optJSONObject("slot") == null ? data : data.optJSONObject("slot"));
    }

    /**
     * Checks an edited welcome text before it is added: the backend splits it into prompts of at
     * most maxChars and answers {acceptedCount, segments:[{text, issue, overflow}]}, issue being
     * "too_long" (overflow characters over), "duplicate", "trimmed" or absent. The spec's second
     * value is maxChars, the limit that an edit of a checked prompt is counted against.
     */
    public final ConstraintSpec saveWelcomePrompts(int maxChars, String backendUrl, String merchantId, String slotId,
            String token, String text) throws ApiException2 {
        try {
            JSONObject data = request("POST", slotUrl(backendUrl, merchantId, slotId) + "/welcome-prompts/check", token,
                    new JSONObject().put("text", text == null ? "" : text).put("maxChars", maxChars), null);
            ArrayList<TextCount> segments = new ArrayList<>();
            JSONArray array = data.optJSONArray("segments");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject segment = array.optJSONObject(i);
                if (segment == null) {
                    continue;
                }
                String issue = segment.optString("issue", "");
                int position = "too_long".equals(issue) ? 2 : "duplicate".equals(issue) ? 3 : "trimmed".equals(issue) ? 4 : 1;
                segments.add(new TextCount(position, Math.max(0, segment.optInt("overflow", 0)), segment.optString("text", "")));
            }
            return new ConstraintSpec(segments, data.optInt("acceptedCount", 0), maxChars);
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** Welcome prompts of a slot; previous is the list the edit started from. */
    public final List<String> saveWelcomePrompts(String backendUrl, String merchantId, String slotId, String token,
            List<String> previous, List<String> prompts) throws ApiException2 {
        try {
            JSONObject data = request("PUT", slotUrl(backendUrl, merchantId, slotId) + "/welcome-prompts", token,
                    new JSONObject().put("baseWelcomePrompts", new JSONArray(previous))
                            .put("welcomePrompts", new JSONArray(prompts)),
                    null);
            return AudioUtils.parseWelcomePrompts(data);
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }
}
