/*
 * One task object serves several callback interfaces and keeps its data in three untyped slots:
 * owner, first and second. Each method casts those slots to the types it needs, so the object must
 * be built with the slot contents that match the method it will serve. resolve fetches flags with
 * a bearer-authorised GET, onError and onEvent update screens, and load deletes one ignored user
 * or posts a batch of them. Only load looks at kind.
 */
package app.live;

import okhttp3.RequestBody;
import android.view.View;
import android.widget.Toast;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.R;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizedRequestTask implements ItemResolver, ErrorCallback, ResultLoader, EventListener {
    /**
     * Picks the branch in load: 3 deletes a single entry, and any other value posts a batch.
     */
    public final int kind;
    public final Object owner;
    public final Object second;
    public final Object first;

    /**
     * Fixes kind at 1 and places the path in first and the NetworkConstants in second, which are
     * the slots resolve reads them from.
     */
    public AuthorizedRequestTask(AccountInfo accountInfo, NetworkConstants networkConstants,
            String path) {
        this.kind = 1;
        this.owner = accountInfo;
        this.second = networkConstants;
        this.first = path;
    }

    public AuthorizedRequestTask(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    /**
     * Joins the path to the base URL of the owner's activity, adds the bearer header, runs a GET
     * through NetworkConstants and parses the reply into a FlagSet.
     */
    @Override
    public FlagSet resolve(String token) throws ApiException2 {
        AccountInfo accountInfo = (AccountInfo) this.owner;
        NetworkConstants networkConstants = (NetworkConstants) this.second;
        String path = (String) this.first;
        // The owner's activity must be a BroadcastConfigActivity, or this cast throws
        // ClassCastException.
        String baseUrl = ((BroadcastConfigActivity) accountInfo.activity).baseUrl;
        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(NetworkConstants.buildUrl(baseUrl, path));
        String bearer;
        // When toBearer rejects the token, the failure is raised as a 401 TOKEN_INVALID
        // ApiException2 with a user-facing message, so callers treat it like an expired login
        // rather than a bad argument.
        try {
            bearer = AuthApiClient.toBearer(token);
        } catch (IllegalArgumentException e) {
            throw new ApiException2(401, "TOKEN_INVALID", "登录已失效，请重新登录。");
        }
        builder.addHeader("Authorization", bearer);
        builder.useGet();
        return NetworkConstants.parseFlags(networkConstants.execute(builder.build()));
    }

    /**
     * Ends the submitting state for the dialog and view first, then shows the quota outcome for
     * the error and message.
     */
    @Override
    public void onError(ApiException4 error, String message) {
        ChannelCustomerDetailActivity channelCustomerDetailActivity = (ChannelCustomerDetailActivity) this.owner;
        CancelableDialog cancelableDialog = (CancelableDialog) this.first;
        View view = (View) this.second;
        int defaultValue = ChannelCustomerDetailActivity.DEFAULT_VALUE;
        channelCustomerDetailActivity.setSubmitting(false, cancelableDialog, view);
        ChannelCustomerDetailActivity.applyQuotaResult(view, error, message);
    }

    /**
     * A null distributor means the lookup failed, so only a short toast (duration 0) is shown;
     * otherwise the contact dialog opens with first as its title and second as extra text.
     */
    @Override
    public void onEvent(DistributorInfo distributorInfo) {
        AppCompatActivity baseActivity = (AppCompatActivity) this.owner;
        String title = (String) this.first;
        CharSequence charSequence = (CharSequence) this.second;
        if (distributorInfo == null) {
            Toast.makeText(baseActivity, R.string.common_operation_failed, 0).show();
        } else {
            ContactQrCache.showContactDialog(baseActivity, title, distributorInfo, charSequence);
        }
    }

    /**
     * Sends an ignore-list request for the IgnoreListActivity in owner, using that screen's
     * backendUrl and merchantId, and parses the JSON reply into an ApplyRepliesResult.
     */
    @Override
    public Object load(LiveSessionClient liveSessionClient) throws ServiceException {
        switch (this.kind) {
            case 3: {
                IgnoreListActivity ignoreListActivity = (IgnoreListActivity) this.owner;
                Platform platform = (Platform) this.first;
                String userKey = ((LabelSet) this.second).firstText;
                String baseUrl = ignoreListActivity.backendUrl;
                String accountId = ignoreListActivity.merchantId;
                // A missing platform falls back to DOUYIN, so the path always ends with a platform
                // code before the user key; the POST branch applies the same fallback inline.
                if (platform == null) {
                    platform = Platform.DOUYIN;
                }
                // The key is taken from LabelSet.firstText and passed through urlEncode before it
                // becomes the last path segment.
                RequestBuilder request = liveSessionClient.newRequest(baseUrl,
                        LiveSessionClient.ignoredAccountsPath(accountId) + "/" + platform.code + "/" + LiveSessionClient.urlEncode(userKey));
                request.setMethod("DELETE", RequestBody.create(new byte[0]));
                return ApplyRepliesResult.fromJson(liveSessionClient.executeJson(request));
            }
            default: {
                IgnoreListActivity ignoreListActivity = (IgnoreListActivity) this.owner;
                Platform platform = (Platform) this.first;
                // second holds the users to ignore, and each element is cast to ImportParams.
                ArrayList users = (ArrayList) this.second;
                String baseUrl = ignoreListActivity.backendUrl;
                String accountId = ignoreListActivity.merchantId;
                JSONObject payload = new JSONObject();
                try {
                    JSONArray entries = new JSONArray();
                    int size = users.size();
                    int index = 0;
                    while (index < size) {
                        Object item = users.get(index);
                        index++;
                        ImportParams ignoredUser = (ImportParams) item;
                        JSONObject entry = new JSONObject();
                        // Each entry maps nickname from source and source from origin. userId is
                        // added only when text is non-empty, so an empty id is left out rather
                        // than sent as an empty string.
                        entry.put("nickname", ignoredUser.source);
                        String userId = ignoredUser.text;
                        if (!userId.isEmpty()) {
                            entry.put("userId", userId);
                        }
                        entry.put("source", ignoredUser.origin);
                        entries.put(entry);
                    }
                    payload.put("entries", entries);
                } catch (JSONException e) {
                    throw new IllegalStateException("Could not build the ignore list payload.", e);
                }
                RequestBuilder request = liveSessionClient.newRequest(baseUrl,
                        LiveSessionClient.ignoredAccountsPath(accountId) + "/" + (platform == null ? Platform.DOUYIN : platform).code);
                // The body is sent as JSON, for example
                // {"entries":[{"nickname":"a","userId":"7","source":...}]}, under the
                // ignored-accounts path for the platform code.
                request.setMethod("POST", RequestBody.create(payload.toString(), LiveSessionClient.JSON_MEDIA_TYPE));
                return ApplyRepliesResult.fromJson(liveSessionClient.executeJson(request));
            }
        }
    }
}
