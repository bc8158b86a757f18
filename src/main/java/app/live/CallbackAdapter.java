/*
 * Adapts one object to seven callback interfaces, so a single class serves many call sites.
 * Behaviour depends on which interface method is called and, where a method has branches, on kind.
 * target and extra are cast to the types each branch expects, so constructor arguments that do not
 * match the called method throw ClassCastException. The branches build dialogs and rows, send
 * backend requests through the passed client, and map responses into result objects.
 * resumeDeviceSession builds its own short-timeout HTTP client.
 */
package app.live;

import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.ChannelBroadcastActivity;
import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.ChannelOnboardActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.VoiceSelectionActivity;
import com.obtaza.ailive.WelcomePromptsActivity;


import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackAdapter implements EventListener, ResultLoader, RequestExecutor, ResultCallback, ErrorCallback, ViewFactory, StringCallback {

    /**
     * Chooses the branch in execute, createView and load; the other methods ignore it.
     */
    public final int kind;
    public final Object target;
    public final Object extra;

    public CallbackAdapter(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void onResult(String result) {
        // target must be the prompts activity and extra the editor view. The result string is not
        // used: the open editor is refreshed from the activity's own state.
        WelcomePromptsActivity activity = (WelcomePromptsActivity) this.target;
        activity.updateEditorViews();
    }

    @Override
    public void accept(Object value) {
        ChannelCustomerDetailActivity activity = (ChannelCustomerDetailActivity) this.target;
        AccountInfo2 detail = (CustomerDetail) this.extra;
        KeyValuePair credentials = (KeyValuePair) value;
        // The busy flag is cleared before the dialog is built, whatever the credentials contain.
        activity.busy2 = false;
        String key = credentials.first;
        String password = credentials.second;
        String account;
        // A null or empty key falls back to the customer's masked phone as the account shown.
        if (key != null && !key.isEmpty()) {
            account = credentials.first;
        } else {
            account = detail.maskedPhone;
        }
        if (password == null || password.isEmpty()) {
            password = "12345678";
        }
        View view = LayoutInflater.from(activity).inflate(2131558481, null, false);
        ((TextView) view.findViewById(2131362520)).setText(account);
        ((TextView) view.findViewById(2131362526)).setText(password);
        AlertDialog dialog = activity.createDialog(view);
        // The copy button gets the resolved account and password, so it copies exactly what the
        // dialog shows.
        view.findViewById(2131362524).setOnClickListener(new ClickHandler(activity, account, password, 3));
        view.findViewById(2131362522).setOnClickListener(new DismissClickListener(dialog, 6));
        dialog.show();
    }

    @Override
    public void onError(ApiException4 exception, String fallback) {
        ChannelOnboardActivity activity = (ChannelOnboardActivity) this.target;
        String username = (String) this.extra;
        activity.setSubmitting(false);
        // An existing username is not reported as an error. The name is kept as savedPhone and the
        // screen is refreshed instead.
        if ("USERNAME_ALREADY_EXISTS".equals(exception.code)) {
            activity.savedPhone = username;
            activity.refreshState();
            return;
        }
        // Every other error code goes to applyQuotaResult with the caller's fallback text.
        ChannelCustomerDetailActivity.applyQuotaResult(activity.rootView, exception, fallback);
    }

    @Override
    public Object execute(DistributorApi client, String backendUrl, String token) throws ApiException4 {
        switch (this.kind) {
            case 3:
                // Kind 3 requests a broadcast page for the activity's merchant and session and
                // passes extra as the last argument.
                return client.fetchBroadcastPage(backendUrl, token, ((ChannelBroadcastActivity) this.target).merchantId, ((ChannelBroadcastActivity) this.target).sessionId, (String) this.extra);
            default: {
                // In this branch target holds the reason string, not an activity, and extra holds
                // the activation code.
                String reason = (String) this.target;
                ChannelCode code = (ChannelCode) this.extra;
                String codeId = code.id;
                // POSTs an empty JSON object to the code's void path. The id passes through
                // validatePathSegment before it is joined into the URL.
                JSONObject response = client.execute(DistributorApi.buildPostRequest(
                        LiveHelpers.resolveBackendUrl(backendUrl, "api/distributor/activation-codes/" + DistributorApi.validatePathSegment(codeId) + "/void"),
                        token, reason, new JSONObject()));
                JSONObject codeJson = response.optJSONObject("code");
                if (codeJson != null) {
                    ChannelCode.fromJson(codeJson);
                }
                // Only the quota is returned, wrapped in ObjectWrapper, the type
                // CodeActionListener kind 1 unwraps through inner.
                UsageLimit quota = UsageLimit.fromJson(response.optJSONObject("quota"));
                return new ObjectWrapper(quota);
            }
        }
    }

    @Override
    public View createView(Object item) {
        switch (this.kind) {
            case 9:
                // Kind 9 uses target as the inflater and extra as the parent, inflating without
                // attaching so the caller adds the row.
                return ((LayoutInflater) this.target).inflate(R.layout.item_session_recent_row, (LinearLayout) this.extra, false);
            default: {
                VoiceSelectionActivity activity = (VoiceSelectionActivity) this.target;
                LinearLayout container = (LinearLayout) this.extra;
                CloneVoice voice = (CloneVoice) item;
                // Clone voices and other voices use different row layouts; bindVoiceRow fills
                // either one.
                View view = LayoutInflater.from(activity).inflate(voice.isClone() ? 2131558534 : 2131558536, container, false);
                activity.bindVoiceRow(view, voice);
                return view;
            }
        }
    }

    @Override
    public void onEvent(DistributorInfo value) {
        Dialog dialog = (AlertDialog) this.target;
        View view = (View) this.extra;
        // The view is changed only while the dialog is showing, so a result arriving after
        // dismissal has no effect. A non-null value shows the view and null hides it.
        if (dialog.isShowing()) {
            view.findViewById(2131361843).setVisibility(value != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Object load(LiveSessionClient liveSessionClient) throws ServiceException {
        switch (this.kind) {
            case 2: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) this.target;
                String name = (String) this.extra;
                // kind 2 resolves the room link in extra; a timeout of 0 keeps the shared client.
                return liveSessionClient.resolveRoom(activity.backendUrl, activity.merchantId, name, 0L);
            }
            default: {
                IgnoreListActivity activity = (IgnoreListActivity) this.target;
                Platform platform = (Platform) this.extra;
                String backendUrl = activity.backendUrl;
                String merchantId = activity.merchantId;
                // A null platform falls back to DOUYIN, and the merchant id is URL-encoded before
                // it goes into the path.
                RequestBuilder request = liveSessionClient.newRequest(backendUrl,
                        new StringBuilder("api/merchants/").append(LiveSessionClient.urlEncode(merchantId)).append("/recent-viewers?platform=")
                                .append((platform == null ? Platform.DOUYIN : platform).code).toString());
                request.useGet();
                JSONObject response = liveSessionClient.executeJson(request);
                JSONObject session = response.optJSONObject("session");
                ArrayList viewers = new ArrayList<>();
                JSONArray array = response.optJSONArray("viewers");
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject viewer = array.optJSONObject(index);
                        if (viewer != null) {
                            // Entries that are not objects or have a blank nickname are dropped.
                            // The remaining string fields are trimmed and default to empty, and
                            // the flags default to false.
                            String nickname = viewer.optString("nickname", "").trim();
                            if (!nickname.isEmpty()) {
                                viewers.add(new UpdateInfo(nickname, viewer.optString("userId", "").trim(),
                                        viewer.optString("lastKind", "").trim(),
                                        viewer.optString("lastText", "").trim(),
                                        viewer.optString("lastAt", "").trim(),
                                        viewer.optBoolean("ignored", false),
                                        viewer.optBoolean("ownAccount", false)));
                            }
                        }
                    }
                }
                // The first flag is true when a session object is present; the second needs that
                // session's live value to be true as well. Example: {"session":{}} gives (true,
                // false), and no session gives (false, false).
                return new StateSnapshot(session != null, session != null && session.optBoolean("live", false), viewers);
            }
        }
    }

    public DistributorInfo resumeDeviceSession() throws ApiException3 {
        String backendUrl = (String) this.target;
        Context context = (Context) this.extra;

        // Short timeouts so resuming a device session fails fast
        OkHttpClient.Builder clientBuilder = HttpClientFactory.defaultClient.newBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        // All four timeouts are 3 seconds. newBuilder keeps the default client's other settings.
        clientBuilder.connectTimeout(3L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(3L, unit);
        clientBuilder.writeTimeout(3L, unit);
        clientBuilder.callTimeout(3L, unit);
        OkHttpClient httpClient = new OkHttpClient(clientBuilder);
        AuthApiClient authApiClient = new AuthApiClient(httpClient);
        DeviceProfile profile = DeviceProfile.fromContext(context);

        JSONObject body = new JSONObject();
        // A JSON failure while building the body becomes ApiException3, the only checked type this
        // method declares.
        try {
            body.put("client", profile.toJson());
        } catch (JSONException exception) {
            throw new ApiException3("Could not build the device resume request.");
        }

        RequestBuilder builder = new RequestBuilder(6);
        builder.setUrl(LiveHelpers.resolveBackendUrl(backendUrl, "api/auth/device-resume"));
        builder.setMethod("POST", RequestBody.create(body.toString(), AuthApiClient.jsonMediaType));

        // The response goes through the login response parser to produce the returned
        // DistributorInfo.
        return AuthApiClient.parseLoginResponse(authApiClient.execute(builder.build()));
    }
}
