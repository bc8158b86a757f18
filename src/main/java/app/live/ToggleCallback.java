/*
 * Carries one boolean and an untyped target for three callback interfaces. Each method casts
 * target to a different class, so an instance only works through the interface that matches the
 * target it was built with. accept updates a ChannelCustomerDetailActivity after a call, execute
 * posts a customer status change through DistributorApi, and load sends an ignore-own-account
 * setting through LiveSessionClient.
 */
package app.live;

import okhttp3.RequestBody;

import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.IgnoreListActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToggleCallback implements ResultCallback, RequestExecutor, ResultLoader {
    public final Object target;

    public final boolean enabled;

    public ToggleCallback(Object target, boolean enabled) {
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public void accept(Object value) {
        ChannelCustomerDetailActivity activity = (ChannelCustomerDetailActivity) this.target;
        activity.busy2 = false;
        // Picks one of two string resources by enabled; busy2 is cleared before the toast and the
        // screen is refreshed after it.
        activity.showToast(activity.getString(this.enabled ? 2131886350 : 2131886348));
        activity.refresh();
    }

    @Override
    public Object execute(DistributorApi api, String backendUrl, String authorizationHeader) throws ApiException4 {
        AccountInfo2 customer = (AccountInfo2) this.target;
        String customerId = customer.id;
        JSONObject requestBody = new JSONObject();
        boolean enabled = this.enabled;
        try {
            // enabled true requests status "suspended" and false requests "active"; a JSON failure
            // becomes DistributorApi.invalidRequestError.
            requestBody.put("status", enabled ? "suspended" : "active");
        } catch (JSONException e) {
            throw DistributorApi.invalidRequestError();
        }

        // The customer id passes through validatePathSegment before it is joined into the status
        // path.
        String url = LiveHelpers.resolveBackendUrl(backendUrl, "api/distributor/customers/" + DistributorApi
                .validatePathSegment(customerId) + "/status");
        api.execute(DistributorApi.buildPostRequest(url, authorizationHeader, null, requestBody));
        // Returns Boolean.TRUE once api.execute returns without throwing; the response body is not
        // read.
        return Boolean.TRUE;
    }

    @Override
    public Object load(LiveSessionClient client) throws ServiceException {
        boolean enabled;
        IgnoreListActivity activity = (IgnoreListActivity) this.target;
        boolean value = this.enabled;

        String backendUrl = activity.backendUrl;
        String socialAccountId = activity.merchantId;
        JSONObject body = new JSONObject();
        try {
            body.put("ignoreOwnAccount", value);
        } catch (JSONException e) {
            throw new IllegalStateException("Could not build the ignore settings payload.", e);
        }

        RequestBuilder request = client.newRequest(backendUrl, LiveSessionClient
                .ignoredAccountsPath(socialAccountId) + "/settings");
        request.setMethod("PUT", RequestBody.create(body.toString(), LiveSessionClient.JSON_MEDIA_TYPE));
        // The result is the server's ignoreOwnAccount, or the requested value when the reply lacks
        // that key.
        enabled = client.executeJson(request).optBoolean("ignoreOwnAccount", value);
        return enabled;
    }
}
