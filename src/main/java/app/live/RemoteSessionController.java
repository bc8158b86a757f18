/*
 * Gives a foreground service its network-side session steps. check reports whether the active
 * network is validated. finishRemoteSession posts a finish request for the service's current
 * session and maps the reply to a code. logoutRemote finishes a given session, logs out, and
 * updates the stored credentials according to the outcome.
 */
package app.live;

import auth.ErrorCodes;

import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import android.util.Log;

import com.obtaza.ailive.AssistantForegroundService;

import java.io.IOException;

public final class RemoteSessionController {
    public final AssistantForegroundService service;

    public RemoteSessionController(AssistantForegroundService service) {
        this.service = service;
    }

    /**
     * Whether a reconnect can go ahead now: 1 when the device has a validated internet
     * connection, 2 when it has none.
     */
    public int check() {
        android.net.ConnectivityManager manager = service.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null
                && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : 2;
    }

    public int finishRemoteSession() {
        // Finishes the current server-side session and reports the outcome:
        // 1 = acknowledged, 2 = already gone (404), 3 = failed or no session.
        AssistantForegroundService s = service;
        final String baseUrl = s.baseUrl;
        final String sessionId = s.sessionId;
        if (baseUrl.isEmpty() || sessionId.isEmpty()) {
            return 3; // no active session
        }
        final LiveSessionClient client = new LiveSessionClient(s, HttpClientFactory.newQuickClient(), null, s.authToken);
        try {
            // Also rejects ids that are blank after trimming, since the isEmpty test above lets
            // whitespace-only values through.
            if (baseUrl.trim().isEmpty() || sessionId.trim().isEmpty()) {
                return 3;
            }
            final RequestBuilder finish = client.newAuthorizedRequest();
            finish.setUrl(LiveHelpers.resolveBackendUrl(baseUrl, "api/sessions/" + sessionId + "/finish"));
            finish.setMethod("POST", RequestBody.create("{}", LiveSessionClient.JSON_MEDIA_TYPE));
            // try-with-resources closes the response before finally runs, and releaseCall runs on
            // every path, including thrown exceptions.
            final Call call = client.execute(finish.build(), client.httpClient);
            try (Response response = call.execute()) {
                if (response.isSuccessful()) {
                    return 1;      // ACKed
                }
                if (response.code() == 404) {
                    return 2; // already gone
                }
                return 3;
            } finally {
                client.releaseCall(call);
            }
        } catch (IOException | IllegalArgumentException ignored) {
            return 3;
        }
    }

    public void logoutRemote(ServerAddress remote) {
        String token = remote.tertiary;
        AssistantForegroundService s = service;
        final String baseUrl = remote.primary;
        String sessionId = remote.secondary;
        try {
            OkHttpClient client = HttpClientFactory.newQuickClient();
            if (!baseUrl.isEmpty() && !sessionId.isEmpty()) {
                // Finish the server-side session before logging out.
                new LiveSessionClient(s, client, null, token).stopSessionQuietly(baseUrl, sessionId);
            }
            if (!baseUrl.isEmpty()) {
                try {
                    // A successful logout clears the session. An ApiException3 whose code
                    // ErrorCodes counts as success also clears it; otherwise a non-empty token is
                    // stored back with an empty second value.
                    new AuthApiClient(client).logout(baseUrl, token);
                    s.credentials.clearSession();
                } catch (ApiException3 e) {
                    if (ErrorCodes.isSuccessStatus(e.code)) {
                        s.credentials.clearSession();
                    } else if (!token.isEmpty()) {
                        s.credentials.storeToken(token, "");
                    }
                }
            }
        } catch (Exception e) {
            Log.w("AiLiveAssistant", "Best-effort remote logout failed; local credentials already cleared.");
            if (!token.isEmpty() && s.credentials.getToken().isEmpty()) {
                s.credentials.storeToken(token, "");
            }
        }
    }
}
