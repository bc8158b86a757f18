package app.sheet;

import app.live.ApiException4;
import app.live.ChannelCode;
import app.live.DistributorApi;
import app.live.ErrorCallback;
import app.live.ListSnapshot;
import app.live.LiveHelpers;
import app.live.RequestExecutor;

import com.obtaza.ailive.ChannelCodesActivity;
import com.obtaza.ailive.ChannelCustomersActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list requests' small parts, picked by kind: 1 loads one page (100 a page) of the
 * distributor's activation codes, filtered by status when one is given; 2 and 3 report a failed
 * load of the code list and of the customer list, unless a newer load has started since.
 */
public final class RequestParams implements RequestExecutor, ErrorCallback {
    public final Object target;
    public final int value;
    public final int kind;

    public RequestParams(Object target, int value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public Object execute(DistributorApi api, String backendUrl, String token) throws ApiException4 {
        String status = (String) target;
        StringBuilder path = new StringBuilder("api/distributor/activation-codes?page=");
        path.append(Math.max(1, value)).append("&pageSize=100");
        if (status != null && !status.isEmpty()) {
            path.append("&status=").append(DistributorApi.urlEncode(status));
        }
        JSONObject data = api.execute(DistributorApi.buildGetRequest(LiveHelpers.resolveBackendUrl(backendUrl, path.toString()), token));
        ArrayList<ChannelCode> codes = new ArrayList<>();
        JSONArray array = data.optJSONArray("codes");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject code = array.optJSONObject(i);
            if (code != null) {
                codes.add(ChannelCode.fromJson(code));
            }
        }
        return new ListSnapshot(data.optLong("total", codes.size()), codes);
    }

    @Override
    public void onError(ApiException4 error, String message) {
        if (kind == 2) {
            ChannelCodesActivity activity = (ChannelCodesActivity) target;
            if (value == activity.requestCounter) {
                activity.showToast(message);
            }
        } else {
            ChannelCustomersActivity activity = (ChannelCustomersActivity) target;
            if (value == activity.requestSeq) {
                activity.showToast(message);
            }
        }
    }
}
