package app.live;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.sheet.SheetAnimator;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for link imports: Douyin goods links are sent as one import job, which the backend reads
 * link by link; the user then picks goods from its result. Paths sit under
 * "api/merchants/{m}/link-imports". An import comes back as a SyncSnapshot: id, state, merchant,
 * the per-link rows and the slot it was applied to.
 */
public final class ImportRepository {
    public final ApiClient3 client;

    public ImportRepository(OkHttpClient http) {
        this.client = new ApiClient3(http);
    }

    /** A fresh client request id; a new one is taken whenever the pasted link list changes. */
    public static String newId() {
        return UUID.randomUUID().toString();
    }

    public static String importsUrl(String backendUrl, String merchantId) throws ApiException2 {
        return LiveHelpers.resolveBackendUrl(backendUrl,
                "api/merchants/" + ApiClient3.pathId(merchantId) + "/link-imports");
    }

    /** Starts an import of the pasted links (one per line); requestId keeps a resend from starting two. */
    public final SyncSnapshot pasteImport(String backendUrl, String merchantId, String token, String links,
            String requestId) throws ApiException2 {
        try {
            return parseImport(client.request("POST", importsUrl(backendUrl, merchantId), token,
                    new JSONObject().put("links", links), requestId));
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** Finds the Douyin share links in a pasted text: {links:[{url, label}], issues:[{url, reason}]}. */
    public final ImportResult importLinks(String backendUrl, String merchantId, String token, String text)
            throws ApiException2 {
        JSONObject data;
        try {
            data = client.request("POST", importsUrl(backendUrl, merchantId) + "/parse", token,
                    new JSONObject().put("text", text), null);
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
        ArrayList<KeyValue2> links = new ArrayList<>();
        JSONArray linkArray = data.optJSONArray("links");
        for (int i = 0; linkArray != null && i < linkArray.length(); i++) {
            JSONObject link = linkArray.optJSONObject(i);
            if (link != null && !link.optString("url", "").isEmpty()) {
                links.add(new KeyValue2(link.optString("url", ""), link.optString("label", "")));
            }
        }
        ArrayList<StringPair3> issues = new ArrayList<>();
        JSONArray issueArray = data.optJSONArray("issues");
        for (int i = 0; issueArray != null && i < issueArray.length(); i++) {
            JSONObject issue = issueArray.optJSONObject(i);
            if (issue != null) {
                issues.add(new StringPair3(issue.optString("url", ""), issue.optString("reason", "")));
            }
        }
        return new ImportResult(links, issues);
    }

    /** The import's state and rows; in state "picking" the goods read from the links. */
    public final SyncSnapshot fetchResult(String backendUrl, String merchantId, String token, String importId)
            throws ApiException2 {
        return parseImport(client.request("GET", importsUrl(backendUrl, merchantId) + "/" + ApiClient3.pathId(importId),
                token, null, null));
    }

    /** "retry" reads the failed links again, "cancel" ends the import. */
    public final SyncSnapshot updateImport(String backendUrl, String merchantId, String token, String importId,
            String action, String body) throws ApiException2 {
        try {
            return parseImport(client.request("POST", importsUrl(backendUrl, merchantId) + "/"
                    + ApiClient3.pathId(importId) + "/" + ApiClient3.pathId(action), token, new JSONObject(body), null));
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /** Confirms the picked goods, by title. */
    public final SyncSnapshot pickImport(String backendUrl, String merchantId, String token, String importId,
            List titles) throws ApiException2 {
        try {
            return parseImport(client.request("POST", importsUrl(backendUrl, merchantId) + "/"
                    + ApiClient3.pathId(importId) + "/pick", token,
                    new JSONObject().put("titles", new JSONArray(titles)), null));
        } catch (JSONException e) {
            throw new ApiException2(0, "INVALID_REQUEST", "请求格式不正确。");
        }
    }

    /**
     * {import:{id, state, reason, liveSlotId, links:[{url, title, state, reason, pending}]}}, or the
     * import object itself. The import's reason sits where the progress screen reads it
     * (merchantId), and each link becomes a SettingsItem (key title, or null when the page gave
     * none; label state; value reason; enabled while its read goods still wait to be organized).
     */
    public static SyncSnapshot parseImport(JSONObject data) {
        JSONObject item = data.optJSONObject("import") == null ? data : data.optJSONObject("import");
        ArrayList<SettingsItem> links = new ArrayList<>();
        JSONArray array = item.optJSONArray("links");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject link = array.optJSONObject(i);
            if (link != null) {
                links.add(new SettingsItem(link.isNull("title") ? null : link.optString("title", null),
                        link.optString("state", ""), link.optString("reason", ""), link.optBoolean("pending", true)));
            }
        }
        return new SyncSnapshot(item.optString("id", ""), item.optString("state", ""),
                item.optString("reason", ""), links, null, parsePick(item.optJSONObject("pick")), null,
                item.optString("liveSlotId", ""));
    }

    /**
     * The goods to pick from, while the import is "picking": {storeName?, partial, maxPicks,
     * goods:[{title, name, price?, itemId?, specs:[…]}]}. A good is picked by its title; partial
     * marks a list that misses goods of links that failed.
     */
    public static SheetAnimator parsePick(JSONObject pick) {
        if (pick == null) {
            return null;
        }
        ArrayList<ScriptInfo> goods = new ArrayList<>();
        JSONArray array = pick.optJSONArray("goods");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject good = array.optJSONObject(i);
            if (good == null) {
                continue;
            }
            ArrayList<String> specs = new ArrayList<>();
            JSONArray specArray = good.optJSONArray("specs");
            for (int j = 0; specArray != null && j < specArray.length(); j++) {
                specs.add(specArray.optString(j));
            }
            goods.add(new ScriptInfo(good.optString("title", ""), good.optString("name", ""),
                    good.isNull("price") ? null : good.optString("price", null),
                    good.isNull("itemId") ? null : good.optString("itemId", null), specs));
        }
        return new SheetAnimator(pick.isNull("storeName") ? null : pick.optString("storeName", null), goods,
                pick.optBoolean("partial", false), pick.optInt("maxPicks", goods.size()));
    }
}
