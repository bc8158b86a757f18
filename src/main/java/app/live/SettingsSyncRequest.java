/*
 * Uploads a settings set to the backend as a PUT request and returns the settings parsed from the
 * response. resolve builds the URL from the activity's backendUrl and the stored secret, then adds
 * a bearer Authorization header built from the given token. It wraps the settings JSON under a
 * "settings" key, sends the request through the shared HTTP helper and parses the reply.
 */
package app.live;

import okhttp3.RequestBody;
import com.obtaza.ailive.BroadcastConfigActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsSyncRequest implements ItemResolver {
    public final AccountInfo owner;
    public final NetworkConstants http;
    public final String secret;
    public final FlagSet settings;

    public SettingsSyncRequest(AccountInfo accountInfo, NetworkConstants networkConstants, String str, FlagSet flagSet) {
        this.owner = accountInfo;
        this.http = networkConstants;
        this.secret = str;
        this.settings = flagSet;
    }

    @Override // app.live.ItemResolver
    public final FlagSet resolve(String str) throws ApiException2 {
        String str2;
        FlagSet flagSet = this.settings;
        AccountInfo accountInfo = this.owner;
        // The account's activity is cast to BroadcastConfigActivity; any other type throws
        // ClassCastException here.
        String str3 = ((BroadcastConfigActivity) accountInfo.activity).backendUrl;
        RequestBuilder requestBuilder = new RequestBuilder(6);
        requestBuilder.setUrl(NetworkConstants.buildUrl(str3, this.secret));
        try {
            str2 = AuthApiClient.toBearer(str);
        } catch (IllegalArgumentException unused) {
            throw new ApiException2(401, "TOKEN_INVALID", "登录已失效，请重新登录。");
        }
        requestBuilder.addHeader("Authorization", str2);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("settings", flagSet.toJson());
        } catch (JSONException e) {
            // JSONException is turned into an unchecked IllegalStateException because resolve
            // declares only ApiException2.
            throw new IllegalStateException(e);
        }
        requestBuilder.setMethod("PUT", RequestBody.create(jSONObject.toString(), NetworkConstants.jsonMediaType));
        return NetworkConstants.parseResponse(this.http.send(requestBuilder.build()));
    }
}
