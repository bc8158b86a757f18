/*
 * Serves two unrelated roles chosen by how it is built, with three Object slots whose types depend
 * on the role. As a RequestExecutor it issues a paged GET for the distributor customer list, using
 * mode as the page and the slots as keyword, filter and sort, and turns the JSON reply into a
 * RecordBatch. As a ResultCallback it finishes a customer-detail action: the slots are the detail
 * activity, its dialog and its save button, and mode picks the success message.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomerListRequest implements ResultCallback, RequestExecutor {
    public final int mode;
    public final Object dialog;
    public final Object anchor;
    public final Object target;

    public CustomerListRequest(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.target = obj;
        this.dialog = obj2;
        this.anchor = obj3;
    }

    @Override
    public Object execute(DistributorApi api, String baseUrl, String accessToken) throws ApiException4 {
        String keyword = (String) target;
        String filter = (String) dialog;
        String sort = (String) anchor;
        int i2 = ChannelCustomersActivity.DEFAULT_MODE;
        StringBuilder builder = new StringBuilder("api/distributor/customers?page=");
        // Pages start at 1, so a zero or negative mode is clamped to 1.
        builder.append(Math.max(1, mode));
        builder.append("&pageSize=");
        // The clamp to 1..100 leaves the constant unchanged, so the page size is always 50.
        builder.append(Math.max(1, Math.min(100, 50)));
        // Default values are left out of the URL: a blank filter or "all", a blank sort or
        // "created_desc", and a blank keyword add nothing. For example, page 3 with filter " vip
        // ", sort "created_desc" and keyword "" gives
        // api/distributor/customers?page=3&pageSize=50&filter=vip.
        if (filter != null && !filter.trim().isEmpty() && !"all".equals(filter.trim())) {
            builder.append("&filter=");
            builder.append(DistributorApi.urlEncode(filter.trim()));
        }
        if (sort != null && !sort.trim().isEmpty() && !"created_desc".equals(sort.trim())) {
            builder.append("&sort=");
            builder.append(DistributorApi.urlEncode(sort.trim()));
        }
        if (keyword != null && !keyword.trim().isEmpty()) {
            builder.append("&q=");
            builder.append(DistributorApi.urlEncode(keyword.trim()));
        }
        JSONObject object = api.execute(DistributorApi.buildGetRequest(LiveHelpers.resolveBackendUrl(baseUrl, builder.toString()), accessToken));
        ArrayList list = new ArrayList<>();
        JSONArray array = object.optJSONArray("items");
        // A missing items array gives an empty list, and entries that are not objects are skipped.
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                list.add(AccountInfo2.fromJson(item));
            }
        }
        // A missing total falls back to the parsed item count and a missing page to 1; pageSize is
        // read but not kept.
        long total = object.optLong("total", list.size());
        int page = object.optInt("page", 1);
        object.optInt("pageSize", list.size());
        return new RecordBatch(list, total, page);
    }

    @Override
    public void accept(Object obj) {
        ChannelCustomerDetailActivity channelCustomerDetailActivity = (ChannelCustomerDetailActivity) target;
        CancelableDialog dialog = (CancelableDialog) this.dialog;
        View btnSave = (View) anchor;
        StoreHolder result = (StoreHolder) obj;
        // The detail info is reset and the returned store made the current session before the form
        // is re-enabled and the dialog dismissed.
        channelCustomerDetailActivity.info.reset();
        LiveHelpers.setCurrentSession(result.store);
        channelCustomerDetailActivity.setSubmitting(false, dialog, btnSave);
        dialog.dismiss();
        // Mode 2 shows the contact message, mode 3 the live message, and any other mode the
        // follow-up message; refresh runs last.
        channelCustomerDetailActivity.showToast(channelCustomerDetailActivity.getString(mode == 2 ? R.string.channel_customer_contact_success : mode == 3 ? R.string.channel_customer_live_success : R.string.channel_customer_followup_success));
        channelCustomerDetailActivity.refresh();
    }
}
