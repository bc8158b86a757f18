/*
 * Checks the stored commercial session, redirects to login when the check calls for it, and then
 * runs one of two callbacks.
 */
package app.live;

import auth.ErrorCodes;

import android.content.Context;

public final class DeferredUpdate implements Runnable {
    public final Context context;
    public final CommercialCredentialStore store;
    public final String tag;
    public final String key;
    public final Runnable onSuccess;
    public final TimedLabel listener;
    public final String url;
    public final Runnable onFailure;

    public DeferredUpdate(Context context, CommercialCredentialStore store, String tag, String key, Runnable onSuccess, TimedLabel timedLabel, String url, Runnable onFailure) {
        this.context = context;
        this.store = store;
        this.tag = tag;
        this.key = key;
        this.onSuccess = onSuccess;
        this.listener = timedLabel;
        this.url = url;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        Context context = this.context;
        CommercialCredentialStore store = this.store;
        String tag = this.tag;
        String key = this.key;
        Runnable onSuccess = this.onSuccess;
        TimedLabel timedLabel = this.listener;
        String url = this.url;
        Runnable onFailure = this.onFailure;
        // Without a store, the login redirect happens at once and onSuccess still runs.
        if (store == null) {
            ErrorCodes.forceLoginRedirect(context, store, tag, key);
            if (onSuccess != null) {
                onSuccess.run();
                return;
            }
            return;
        }
        int checkSession;
        Object obj = CommercialCredentialStore.LOCK;
        // The check and any redirect happen under the store's shared LOCK, so another session
        // check cannot run between them.
        synchronized (obj) {
            checkSession = store.checkSession(timedLabel);
            if (checkSession == 1) {
                ErrorCodes.forceLoginRedirect(context, store, tag, key);
            }
        }
        // Result 2 records the token for url and posts onFailure; any other result, including 1
        // after its redirect, runs onSuccess if present.
        if (checkSession == 2) {
            ErrorCodes.storeIdentity(url, store.getToken());
            ErrorCodes.postWithActiveIdentity(onFailure);
        } else if (onSuccess != null) {
            onSuccess.run();
        }
    }
}
