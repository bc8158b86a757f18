/*
 * Requests a batch of activation codes for one account from the distributor backend. execute posts
 * count, days, hours and redeemWithinDays as a JSON body and turns the reply into a SlotPair
 * holding the issued codes and the charged and quota usage limits.
 */
package app.live;

import com.obtaza.ailive.ChannelIssueCodesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationCodeRequest implements RequestExecutor {
    public final String accountId;
    public final int count;
    public final int days;
    public final int hours;
    public final int redeemWithinDays;

    public ActivationCodeRequest(String accountId, int count, int days, int hours, int redeemWithinDays) {
        this.accountId = accountId;
        this.count = count;
        this.days = days;
        this.hours = hours;
        this.redeemWithinDays = redeemWithinDays;
    }

    @Override
    public final Object execute(DistributorApi api, String backendUrl, String distributorToken) throws ApiException4 {
        int generatedBeforeExpiryMax = this.count;
        int days = this.days;
        int hours = this.hours;
        int effectiveDeadlineDays = this.redeemWithinDays;
        int defaultValue = ChannelIssueCodesActivity.defaultValue;

        JSONObject body = new JSONObject();
        try {
            body.put("count", generatedBeforeExpiryMax);
            body.put("days", days);
            body.put("hours", hours);
            body.put("redeemWithinDays", effectiveDeadlineDays);
        } catch (JSONException e) {
            // A JSONException while building the body does not escape; the caller gets the error
            // returned by DistributorApi.invalidRequestError() instead.
            throw DistributorApi.invalidRequestError();
        }
        // The path is resolved against backendUrl, and the POST carries the distributor token and
        // accountId alongside the body; api.execute hands back the reply as a JSONObject.
        JSONObject payload = api.execute(DistributorApi.buildPostRequest(LiveHelpers.resolveBackendUrl(backendUrl, "api/distributor/activation-codes"), distributorToken, this.accountId, body));
        ArrayList<ChannelCode> codes = new ArrayList<>();
        JSONArray codeArray = payload.optJSONArray("codes");
        // A missing "codes" array gives zero iterations and an empty list, and array entries that
        // are not JSON objects are skipped instead of failing the whole reply.
        for (int i = 0; codeArray != null && i < codeArray.length(); i++) {
            JSONObject code = codeArray.optJSONObject(i);
            if (code != null) {
                codes.add(ChannelCode.fromJson(code));
            }
        }
        // The argument order is codes, charged, quota; when either object is absent, optJSONObject
        // passes null to UsageLimit.fromJson.
        return new SlotPair(codes,
                UsageLimit.fromJson(payload.optJSONObject("charged")),
                UsageLimit.fromJson(payload.optJSONObject("quota")));
    }
}
