/*
 * Checks a LiveStatusFragment for an account change in two steps. Kind 0 reconciles the stored
 * identity with the fragment's user id, then posts kind 1 with the same key to the UI thread. Kind
 * 1, like any kind other than 0, ends the connectivity check and reloads the screen when the
 * stored merchant value is non-empty and differs from the key.
 */
package app.live;

import auth.ErrorCodes;

public final class ConfigTask implements Runnable {

    public final LiveStatusFragment owner;

    public final String key;

    public final int kind;

    public ConfigTask(LiveStatusFragment liveStatusFragment, String str, int i) {
        this.kind = i;
        this.owner = liveStatusFragment;
        this.key = str;
    }

    @Override
    public void run() {
        int n = kind;
        String string = key;
        LiveStatusFragment liveStatusFragment = owner;
        switch (n) {
            default:
                liveStatusFragment.connectivityCheckRunning = false;
                liveStatusFragment.connectivityChecked = true;
                String string2 = (String) liveStatusFragment.storage.getMerchant().method;
                // An empty stored value never triggers a reload.
                if (!string2.isEmpty() && !string2.equals(string)) {
                    liveStatusFragment.resetIfAccountChanged();
                    liveStatusFragment.refreshData();
                    liveStatusFragment.renderUi();
                }
                return;
            case 0:
                CommercialCredentialStore store = liveStatusFragment.storage;
                String str2 = liveStatusFragment.userId;
                if (store != null) {
                    // Reconciliation runs only when rejectMainThread returns false, and only for a
                    // snapshot with a non-empty label.
                    if (!ErrorCodes.rejectMainThread()) {
                        TimedLabel snapshot = store.snapshot();
                        if (!snapshot.label.isEmpty()) {
                            ErrorCodes.reconcileResumedIdentity(store, str2, snapshot);
                        }
                    }
                } else {
                    Object lock = ErrorCodes.lock;
                }
                // Posted even when storage is null or reconciliation was skipped, so the check
                // always finishes.
                liveStatusFragment.runOnUi(new app.live.ConfigTask(liveStatusFragment, string, 1));
                return;
        }
    }
}
