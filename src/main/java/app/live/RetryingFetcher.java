/*
 * Runs a request with the stored login token and retries it at most once after a failure, as long
 * as the session snapshot taken at construction still matches. fetchWithRetry reads the label from
 * the validated snapshot, builds a LiveSessionClient with it and hands that client to the loader.
 * On a ServiceException the method either rethrows, gives up with null, or loops once more.
 * isStillValid ties every step to the username, the merchant method and the snapshot captured by
 * the first constructor. The second constructor puts AtomicBooleans and other types in these
 * fields, so only first-constructor instances can use these two methods.
 */
package app.live;

import auth.ErrorCodes;

import android.content.Context;

import com.obtaza.ailive.BroadcastConfigActivity;

import okhttp3.OkHttpClient;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RetryingFetcher {
    public final Object context;
    public final Object cache;
    public final Serializable scriptId, ownerKey;
    public final Object store;
    public Object cursor, locale;

    public RetryingFetcher(Context context, CommercialCredentialStore store, OkHttpClient cache, String scriptId, String locale) {
        this.context = context;
        this.store = store;
        this.cache = cache;
        this.scriptId = scriptId;
        this.ownerKey = store.getUsername();
        this.locale = locale;
        this.cursor = store.snapshot();
    }

    public RetryingFetcher(BroadcastConfigActivity host, BroadcastConfigResultHandler listener, GoLiveStartArgs source, BroadcastConfigResultHandler fallback) {
        this.scriptId = new AtomicBoolean(false);
        this.ownerKey = new AtomicBoolean(false);
        this.context = host;
        this.locale = listener;
        this.store = source;
        this.cache = fallback;
    }

    public Object fetchWithRetry(ResultLoader loader) throws ServiceException {
        Context context = (Context) this.context;
        CommercialCredentialStore store = (CommercialCredentialStore) this.store;
        int attempt = 0;
        // There are at most two passes: attempt is 0 on the first and 1 on the retry. A session
        // that is no longer valid stops the loop before the next try.
        while (attempt < 2 && isStillValid()) {
            TimedLabel entry = store.validateSnapshot((TimedLabel) this.cursor);
            if (entry == null) break;
            String label = entry.label;
            if (label.isEmpty()) break;
            try {
                Object result = loader.load(new LiveSessionClient(context, (OkHttpClient) this.cache, null, label));
                if (isStillValid()) {
                    // On success, the failure identity for this label's hash is cleared. A result
                    // that arrives after the session has changed is dropped, and the method
                    // returns null.
                    ErrorCodes.clearActiveIdentity(ErrorCodes.hashIdentity(label)); return result;
                }
            } catch (ServiceException error) {
                if (isStillValid()) {
                    // If the stored token changed during the call, the error is classified instead
                    // of being handled as an auth failure. Kind 1 is rethrown, other kinds retry
                    // once, and a second failure returns null.
                    boolean sameToken = label.equals(store.getToken());
                    if (!sameToken) {
                        String message = ErrorCodes.errorMessageOf(error);
                        int code = error.errorCode;
                        RetryDecision verdict = ErrorCodes.classifyFailure(code, error.action, message, false, code <= 0);
                        if (verdict.kind == 1) throw error;
                        if (attempt != 0) return null;
                    } else {
                        // For the current token, the auth handler decides. Action 2, or action 3
                        // with a now-different token, allows a retry on the first attempt.
                        // Otherwise the error is rethrown, unless the action is 3 or the session
                        // has changed, in which case the result is null.
                        int action = ErrorCodes.handleAuthFailure(context, store, (String) this.scriptId, error, label, null, null);
                        boolean tokenChanged = isStillValid() && !label.equals(store.getToken());
                        if (attempt != 0 || (action != 2 && (action != 3 || !tokenChanged))) {
                            if (isStillValid() && action != 3) throw error;
                            return null;
                        }
                    }
                    attempt++;
                    continue;
                }
            }
            // Reached after a result or error that arrived once the session was no longer valid;
            // both cases end in null.
            break;
        }
        return null;
    }

    public boolean isStillValid() {
        CommercialCredentialStore store = (CommercialCredentialStore) this.store;
        TimedLabel entry = store.validateSnapshot((TimedLabel) this.cursor);
        return entry != null && ((String) this.ownerKey).equals(store.getUsername())
            && ((String) this.locale).equals(((String) store.getMerchant().method)) && !entry.label.isEmpty();
    }
}
