package app.live;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.ChannelSlotDetailActivity;
import com.obtaza.ailive.R;

import org.json.JSONObject;

/**
 * Loads one slot of a channel customer (from the customer's slot list) for the slot detail
 * screen and shows it: title, kind, live state and the saved script, with a link to the script.
 */
public final class ChannelSlotHolder implements RequestExecutor, ResultCallback, ErrorCallback {
    public final ChannelSlotDetailActivity activity;

    public ChannelSlotHolder(ChannelSlotDetailActivity activity) {
        this.activity = activity;
    }

    /** The slot's JSON object, or an empty one when the customer has no slot with this id. */
    @Override
    public Object execute(DistributorApi api, String backendUrl, String token) throws ApiException4 {
        String path = "api/distributor/customers/" + DistributorApi.validatePathSegment(activity.merchantId) + "/live-slots";
        JSONObject data = api.execute(DistributorApi.buildGetRequest(LiveHelpers.resolveBackendUrl(backendUrl, path), token));
        for (Object item : ViewUtils.toJsonObjects(data.optJSONArray("slots"))) {
            JSONObject slot = (JSONObject) item;
            if (activity.channelSlotId.equals(DistributorApi.optStringOrEmpty(slot, "id"))) {
                return slot;
            }
        }
        return new JSONObject();
    }

    @Override
    public void accept(Object result) {
        JSONObject slot = (JSONObject) result;
        View root = activity.rootView;
        Context context = root.getContext();
        root.findViewById(R.id.slot_error).setVisibility(View.GONE);
        if (slot.length() == 0) {
            showMessage(context.getString(R.string.channel_slot_missing));
            return;
        }
        String title = DistributorApi.optStringOrEmpty(slot, "title");
        ((TextView) root.findViewById(R.id.slot_title)).setText(title.isEmpty() ? context.getString(R.string.customer_detail_live_untitled) : title);
        String kind = DistributorApi.optStringOrEmpty(slot, "kind");
        String kindText = ActivityHelper.kindLabel(context, kind, DistributorApi.optNullableString(slot, "origin"));
        String liveText = slot.optBoolean("isLive", false) ? context.getString(R.string.customer_detail_live_tag) : "";
        ((TextView) root.findViewById(R.id.slot_meta)).setText(liveText.isEmpty() ? kindText : kindText + " · " + liveText);
        JSONObject script = slot.optJSONObject("script");
        TextView scriptView = root.findViewById(R.id.slot_script);
        if (script == null) {
            scriptView.setText(R.string.channel_slot_no_script);
        } else {
            String savedAt = SubscriptionStatus.formatDateTime(DistributorApi.optNullableString(script, "savedAt"));
            scriptView.setText(context.getString(R.string.channel_slot_script, Math.max(0L, script.optLong("charCount", 0L)), savedAt == null ? context.getString(2131888153) : savedAt));
        }
        View open = root.findViewById(R.id.slot_open_script);
        open.setVisibility(script == null ? View.GONE : View.VISIBLE);
        open.setOnClickListener(new ChannelScriptClick(this, 0));
    }

    @Override
    public void onError(ApiException4 error, String message) {
        showMessage(ActivityHelper.mapErrorMessage(activity, error, message));
    }

    private void showMessage(String text) {
        TextView view = activity.rootView.findViewById(R.id.slot_error);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }
}
