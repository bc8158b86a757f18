/*
 * Serves as loader, success handler and error handler for the customer script screen through one
 * object holding the activity. execute runs the GET for the script of the activity's merchant and
 * slot and packs character count, content and saved time into a TimestampedEntry; accept shows
 * that entry on the activity's root view; onError either toasts or replaces the view with an error
 * state, depending on whether a script was already loaded.
 */
package app.live;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.ChannelCustomerScriptActivity;

import org.json.JSONObject;

/**
 * Merged lambda implementations for ChannelCustomerScriptActivity:
 * - fetchScript: network call returning TimestampedEntry
 * - accept: UI update on success
 * - onError: error handling/view binding
 */
public final class ScriptLoadCallback implements RequestExecutor, ResultCallback, ErrorCallback {
    public final ChannelCustomerScriptActivity activity;

    public ScriptLoadCallback(ChannelCustomerScriptActivity activity) {
        this.activity = activity;
    }

    /** Implements RequestExecutor: fetchScript network call. */
    @Override
    public Object execute(DistributorApi api, String backendUrl, String sessionToken) throws ApiException4 {
        ChannelCustomerScriptActivity activity = this.activity;
        String merchantId = activity.merchantId;
        String slotId = activity.slotId;

        // Both ids must pass validatePathSegment, so a blank or slash-containing id throws
        // IllegalArgumentException before any request.
        String scriptPath = "api/distributor/customers/" + DistributorApi.validatePathSegment(merchantId) + "/live-slots/" + DistributorApi.validatePathSegment(slotId) + "/script";
        JSONObject data = api.execute(DistributorApi.buildGetRequest(LiveHelpers.resolveBackendUrl(backendUrl, scriptPath), sessionToken));
        JSONObject slotJson = data.optJSONObject("slot");
        JSONObject scriptJson = data.isNull("script") ? null : data.optJSONObject("script");
        // Content is null when the script object is absent or JSON null, or its content is JSON
        // null; a present but empty content stays an empty string and still counts as a script in
        // accept.
        String content = (scriptJson == null || scriptJson.isNull("content")) ? null : scriptJson.optString("content", "");
        DistributorApi.optStringOrEmpty(slotJson, "id");
        DistributorApi.optStringOrEmpty(slotJson, "title");
        DistributorApi.optStringOrEmpty(slotJson, "kind");
        if (slotJson != null) {
            slotJson.optBoolean("isLive", false);
        }

        // Character count is 0 without a script and clamped at 0 otherwise.
        long count = scriptJson == null ? 0L : Math.max(0L, scriptJson.optLong("charCount", 0L));
        String date = DistributorApi.optNullableString(scriptJson, "savedAt");
        if (scriptJson != null) {
            scriptJson.optLong("version", 0L);
        }
        // The entry holds the count in timeMillis, the content in name and the saved time in
        // detail, which is how accept reads them back.
        return new TimestampedEntry(count, content, date);
    }

    /** Implements ResultCallback: success UI update. */
    @Override
    public void accept(Object value) {
        TimestampedEntry entry = (TimestampedEntry) value;
        ChannelCustomerScriptActivity activity = this.activity;
        // Set before binding so a later error takes the toast path in onError instead of replacing
        // the shown script.
        activity.scriptLoaded = true;
        View view = activity.rootView;
        boolean hasScript = entry.name != null;
        if (hasScript) {
            LiveHelpers.bindStatusView(view, 8, true);
            ((TextView) view.findViewById(2131363608)).setText(entry.name);
            long charCount = entry.timeMillis;
            String savedAt = entry.detail;
            Context ctx = view.getContext();
            // Clamps to int range for the format argument; a count of 3000000000 becomes
            // 2147483647.
            int count = (int) Math.max(0L, Math.min(2147483647L, charCount));
            // An empty date label selects the format string without a date.
            String dateLabel = TextFormat.formatDateLabel(savedAt);
            ((TextView) view.findViewById(2131363609)).setText(dateLabel.isEmpty()
                    ? ctx.getString(2131887420, count)
                    : ctx.getString(2131887421, count, dateLabel));
            view.findViewById(2131363611).setVisibility(8);
        } else {
            // A null content shows the no-script message with the flag false.
            ChannelCustomerScriptActivity.bindScriptView(view, view.getContext().getString(2131886819), false);
        }
    }

    /** Implements ErrorCallback: error handling. */
    @Override
    public void onError(ApiException4 error, String backendUrl) {
        ChannelCustomerScriptActivity activity = this.activity;
        // Once a script is shown, an error only raises a toast so the loaded content stays
        // visible.
        if (activity.scriptLoaded) {
            activity.showToast(backendUrl);
        } else {
            // The flag passed with the error message is false only for HTTP 404.
            ChannelCustomerScriptActivity.bindScriptView(activity.rootView, ActivityHelper.mapErrorMessage(activity, error, backendUrl), error.status != 404);
        }
    }
}
