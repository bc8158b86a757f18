/*
 * Runs one of twelve actions picked by kind, with target, payload and extra holding that action's
 * arguments, which run casts to the expected types. Kinds 1, 4 and 11 do network or file work and
 * either log the outcome or post a follow-up task to the UI thread. Kinds 5 and 6 are the
 * UI-thread follow-ups that kind 4 posts. Most view-updating kinds first check that the activity
 * is not finishing or destroyed. Kinds 9 and 10 forward web responses to the host's callback, and
 * kinds 0, 3 and 8 delegate straight to another class.
 */
package app.live;

import auth.ErrorCodes;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Response;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.RegisterActivity;
import com.obtaza.ailive.VoiceCloneActivity;
import com.obtaza.ailive.WelcomePromptsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionTask implements Runnable {
    public final int kind;
    /**
     * Untyped argument slots; each kind casts them, so a task built with the wrong object types
     * fails with ClassCastException inside run.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * The parameter order is kind, target, extra, payload. Case 4 uses this form to post kinds 5
     * and 6, so the loaded audio or the exception lands in extra and the picked name lands in
     * payload.
     */
    public ActionTask(int kind, Object target, Object extra, String payload) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * The parameter order is target, payload, extra, kind. Callers must put each value in the slot
     * that its kind reads.
     */
    public ActionTask(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Any kind outside 0 to 11 falls through the switch and does nothing.
        switch (this.kind) {
            case 0: {
                LoginActivity activity = (LoginActivity) this.target;
                String errorCode = (String) this.payload;
                RetryDecision cache = (RetryDecision) this.extra;
                // Forces a redirect to login, passing the error code and the reason carried by the
                // retry decision in extra.
                ErrorCodes.forceLoginRedirect(activity, activity.credentialStore, errorCode, cache.reason);
                return;
            }
            case 1: {
                ApiClient2 client = (ApiClient2) this.target;
                EventLog payloadLog = (EventLog) this.payload;
                EventPackRequest pack = (EventPackRequest) this.extra;
                String trigger = pack.trigger;
                int triggerId = pack.packSeq;
                try {
                    // Events are collected and serialized before the identity check, so a failure
                    // here is caught below and logged by exception class.
                    java.util.ArrayList payloads = payloadLog.collectEvents(pack);
                    String liveId = pack.sessionId;
                    JSONObject json = EventLog.buildPackJson(pack, payloads);
                    Context context = client.httpClient.mContext;
                    CommercialCredentialStore store = new CommercialCredentialStore(context);
                    // A pending logout turns the token into an empty string. The identity
                    // check below then drops the pack.
                    String token = !store.getPendingLogoutToken().isEmpty() ? "" : store.getToken();
                    String merchantId = (String) new CommercialCredentialStore(context).getMerchant().method;
                    String access = (String) client.tokenProvider.get();
                    // The pack is dropped with reason no_identity if any one of these holds: the
                    // token is empty (which includes a pending logout), the merchant id is
                    // missing, the merchant or live id fails ID_PATTERN, or the tokenProvider
                    // value is blank. That value is also the base passed to resolveBackendUrl.
                    if ((token.isEmpty() || merchantId == null || !ApiClient2.ID_PATTERN.matcher(merchantId).matches() || !ApiClient2.ID_PATTERN.matcher(liveId).matches() || access.trim().isEmpty())) {
                        Log.i("PlaybackDiagnostics", "playback_diagnostics_dropped reason=no_identity trigger=" + trigger + " packSeq=" + triggerId);
                        return;
                    }
                    Request request = new Request.Builder()
                            .url(LiveHelpers.resolveBackendUrl(access, "api/merchants/" + merchantId + "/live-sessions/" + liveId + "/playback-diagnostics"))
                            .header("Authorization", "Bearer ".concat(token))
                            .header("X-Obtaza-Merchant-Id", merchantId)
                            .method("POST", RequestBody.create(json.toString(), ApiClient2.JSON_MEDIA_TYPE))
                            .build();
                    int statusCode;
                    // try-with-resources closes the response after only its status code is read;
                    // the body is never consumed.
                    try (Response response = client.baseUrl.newCall(request).execute()) {
                        statusCode = response.code();
                    }
                    // Only 2xx counts as sent. For example, 204 logs status=204, while 401 logs
                    // reason=http_401 and the pack is not retried here.
                    if (statusCode >= 200 && statusCode < 300) {
                        Log.i("PlaybackDiagnostics", "playback_diagnostics_sent trigger=" + trigger + " packSeq=" + triggerId + " events=" + payloads.size() + " status=" + statusCode);
                        return;
                    }
                    Log.w("PlaybackDiagnostics", "playback_diagnostics_dropped reason=http_" + statusCode + " trigger=" + trigger + " packSeq=" + triggerId);
                } catch (Exception exception) {
                    Log.w("PlaybackDiagnostics", "playback_diagnostics_dropped reason=" + exception.getClass().getSimpleName() + " trigger=" + trigger + " packSeq=" + triggerId);
                }
                return;
            }
            case 2: {
                RegisterActivity activity2 = (RegisterActivity) this.target;
                PendingCredentials credentials = (PendingCredentials) this.payload;
                Runnable runnable = (Runnable) this.extra;
                Pattern pattern = RegisterActivity.PHONE_PATTERN;
                // Once the activity is finishing or destroyed, nothing runs, and that includes the
                // callback.
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    // Null credentials leave the previous pending credentials and QR cache
                    // untouched, but the callback still runs.
                    if (credentials != null) {
                        activity2.pendingCredentials = credentials;
                        ContactQrCache.setCurrent(activity2, activity2.backendUrl, credentials.qrContent);
                    }
                    View findViewById = activity2.findViewById(2131363583);
                    if (credentials != null) {
                        RegisterActivity.updateCooldownText(findViewById, credentials.cooldown);
                    }
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                return;
            }
            case 3:
                ((ReferenceScriptLauncher) this.target).openReferenceScript((String) this.payload, (String) this.extra);
                return;
            case 4: {
                VoiceCloneActivity activity3 = (VoiceCloneActivity) this.target;
                Uri uri = (Uri) this.extra;
                String picked = (String) this.payload;
                int requestCode = VoiceCloneActivity.REQUEST_CODE;
                // This runs off the UI thread. Success posts kind 5 with the loaded audio and
                // failure posts kind 6 with the exception; in both cases the picked name travels
                // as payload.
                try {
                    CachedBytes audio = ActivityHelper.loadAudio(activity3.getContentResolver(), uri);
                    activity3.runOnUiThread(new ActionTask(5, activity3, audio, picked));
                    return;
                } catch (Exception exception3) {
                    activity3.runOnUiThread(new ActionTask(6, activity3, exception3, picked));
                    return;
                }
            }
            case 5: {
                VoiceCloneActivity activity4 = (VoiceCloneActivity) this.target;
                CachedBytes audio2 = (CachedBytes) this.extra;
                String picked2 = (String) this.payload;
                int requestCode = VoiceCloneActivity.REQUEST_CODE;
                // Results that arrive after the activity is finishing or destroyed are dropped.
                if (!activity4.isFinishing() && !activity4.isDestroyed()) {
                    // The import controls are reset before validation, so a rejected clip still
                    // re-enables picking. 8 is View.GONE.
                    activity4.importing = false;
                    activity4.importProgress.setVisibility(8);
                    activity4.pickAudioButton.setEnabled(true);
                    String validation = ViewUtils.validateAudioClip(audio2.data, audio2.timestamp, true);
                    // Any status other than ready is shown as an error, and the previous audio
                    // selection is kept.
                    if (!"ready".equals(validation)) {
                        activity4.showAudioError(picked2, activity4.describeAudioStatus(validation));
                        return;
                    }
                    activity4.audioFile = audio2.data;
                    activity4.durationMs = audio2.timestamp;
                    activity4.audioNameView.setText(activity4.formatAudioName(picked2));
                    TextView textView = activity4.audioInfoView;
                    // Seconds are floored, and size uses 1,000,000 bytes per unit with Locale.US
                    // so the decimal mark is a dot. For example, 95,500 ms and 2,345,678 bytes
                    // give 95 and 2.3.
                    long durationSec = Math.max(0L, activity4.durationMs) / 1000;
                    String formatted = String.format(Locale.US, "%.1f", Math.max(0, activity4.audioFile.length) / 1000000.0);
                    textView.setText(activity4.getString(2131888332, activity4.getString(2131888335, durationSec), activity4.getString(2131888336, formatted)));
                    activity4.nextButton.setEnabled(true);
                    // Clears the status line, drops any earlier preview, and recomputes whether
                    // submit is allowed from the new audio.
                    activity4.showStatus("", false);
                    activity4.resetPreview();
                    activity4.refreshState();
                    activity4.setSubmitEnabled(activity4.canSubmit());
                    return;
                }
                return;
            }
            case 6: {
                VoiceCloneActivity activity5 = (VoiceCloneActivity) this.target;
                Exception exception4 = (Exception) this.extra;
                String picked3 = (String) this.payload;
                int requestCode = VoiceCloneActivity.REQUEST_CODE;
                if (!activity5.isFinishing() && !activity5.isDestroyed()) {
                    activity5.importing = false;
                    activity5.importProgress.setVisibility(8);
                    activity5.pickAudioButton.setEnabled(true);
                    // The exception message no_audio_track selects a dedicated string; any other
                    // failure, including one with a null message, gets the generic string.
                    activity5.showAudioError(picked3, activity5.getString("no_audio_track".equals(exception4.getMessage()) ? 2131888342 : 2131888339));
                    return;
                }
                return;
            }
            case 7: {
                DraftRecoveryStore store = (DraftRecoveryStore) this.target;
                TextView textView2 = (TextView) this.extra;
                String reason = (String) this.payload;
                VoiceCloneActivity activity6 = (VoiceCloneActivity) store.secondary;
                int requestCode = VoiceCloneActivity.REQUEST_CODE;
                String[] tokens = new String[1];
                // A blank reason is replaced by a fixed fallback text; otherwise the trimmed
                // reason fills the format argument, and the view is made visible.
                tokens[0] = reason.trim().isEmpty() ? "未知错误" : reason.trim();
                textView2.setText(activity6.getString(2131888246, tokens));
                textView2.setVisibility(0);
                return;
            }
            case 8: {
                TaskSnapshot snapshot = (TaskSnapshot) this.extra;
                AssistantRepository.runRequest((ApiClient3) this.target, snapshot, (String) this.payload, snapshot.message);
                return;
            }
            case 9: {
                ResponseBridge bridge = (ResponseBridge) this.target;
                String messageUrl = (String) this.payload;
                String messageBody = (String) this.extra;
                WebHost webView = bridge.host;
                MessageCallback callback = webView.callback;
                // Nothing is delivered after the host is destroyed.
                if (webView.destroyed) {
                    return;
                }
                // URL substrings choose the route: the live message path sends the raw body to
                // onText, auth_data is parsed into an account, and any other URL is ignored.
                if (messageUrl.contains("mmfinderassistant-bin/live/msg")) {
                    callback.onText(messageBody);
                    return;
                }
                if (messageUrl.contains("auth_data")) {
                    ChannelsAccount account = null;
                    if (!messageBody.trim().isEmpty()) {
                        try {
                            JSONObject payload = new JSONObject(messageBody);
                            JSONObject data = payload.optJSONObject("data");
                            // The account object may sit under data.finderUser, finderUser, data or the root
                            JSONObject user = data != null ? data.optJSONObject("finderUser") : null;
                            if (user == null) {
                                user = payload.optJSONObject("finderUser");
                                if (user == null) {
                                    if (data != null && data.has("finderUsername")) {
                                        user = data;
                                    } else if (payload.has("finderUsername")) {
                                        user = payload;
                                    }
                                }
                            }
                            // Missing fields become empty strings. For example, a data object
                            // holding only finderUsername a yields username a and an empty
                            // nickname.
                            if (user != null) {
                                account = ChannelsAccount.create(user.optString("finderUsername", ""), user.optString("nickname", ""));
                            }
                        } catch (JSONException exception) {
                        }
                    }
                    // onError is called for every auth_data response, with null when the body is
                    // blank, is not valid JSON, or holds no account object.
                    callback.onError(account);
                }
                return;
            }
            case 10: {
                WxChannelsWebClient client = (WxChannelsWebClient) this.target;
                byte[] responseBytes = (byte[]) this.extra;
                String responseUrl = (String) this.payload;
                WebHost webView2 = client.hostSession;
                // Bytes are forwarded together with their URL only while the host is alive.
                if (!webView2.destroyed) {
                    webView2.callback.onBytes(responseBytes, responseUrl);
                }
                return;
            }
            case 11: {
                WelcomePromptsActivity activity7 = (WelcomePromptsActivity) this.target;
                ArrayList previousPrompts = (ArrayList) this.payload;
                ArrayList localPrompts = (ArrayList) this.extra;
                String accessToken = activity7.authStore.getToken();
                List<String> conflict = null;
                List<String> response;
                // State 1 means the prompts were saved; the catches below lower it to 2, 3 or 4.
                int state = 1;
                try {
                    try {
                        response = activity7.resourceLoader.saveWelcomePrompts(activity7.backendUrl, activity7.authToken, activity7.liveSlotId, accessToken, previousPrompts, localPrompts);
                    } catch (ApiException2 firstError) {
                        MediaType auth = NetworkConstants.JSON_MEDIA_TYPE;
                        // Only a 401 triggers the auth retry; any other status is rethrown and
                        // reaches the outer catch.
                        if (firstError.status != 401) {
                            throw firstError;
                        }
                        // Retry once with the refreshed token after an auth failure
                        int result = ErrorCodes.handleAuthFailure(activity7, activity7.authStore, activity7.backendUrl, firstError, accessToken, null, new WelcomePromptsRunnable(activity7, 0));
                        String latest = activity7.authStore.getToken();
                        // A retry happens only if shouldSaveText accepts the handler's result and
                        // the old and new tokens. Otherwise the original error goes to the outer
                        // catch, and a failed retry is not retried again.
                        if (!WelcomePromptsActivity.shouldSaveText(result, accessToken, latest)) {
                            throw firstError;
                        }
                        response = activity7.resourceLoader.saveWelcomePrompts(activity7.backendUrl, activity7.authToken, activity7.liveSlotId, latest, previousPrompts, localPrompts);
                    }
                } catch (ApiException2 saveError) {
                    // When the feature is disabled, WelcomePromptsRunnable action 1 runs on the UI
                    // thread and no save result is posted.
                    if (saveError.code.equals("WELCOME_PROMPTS_DISABLED")) {
                        activity7.runOnUiThread(new WelcomePromptsRunnable(activity7, 1));
                        return;
                    }
                    conflict = saveError.code.equals("WELCOME_PROMPTS_CONFLICT") ? AudioUtils.parseWelcomePrompts(saveError.body) : null;
                    // A parseable conflict body gives state 4 and carries the server's prompts, a
                    // live lock gives 3, and anything else gives 2.
                    state = conflict != null ? 4 : (saveError.isLiveLocked() ? 3 : 2);
                    response = null;
                } catch (RuntimeException e) {
                    state = 2;
                    response = null;
                }
                // Posts the outcome to the UI thread. The response is set only when the save
                // succeeded, and conflict only in state 4.
                activity7.runOnUiThread(new TaskRunnable2(activity7, conflict, response, state, 28));
                return;
            }
        }
    }
}
