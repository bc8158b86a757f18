/*
 * Runnable whose step selects one stage of an InteractionSession's work. Step 0 fetches the app
 * config, posts its sync options to the activity's UI thread and settles whether interaction is
 * enabled. It posts that to the owner and, when enabled, runs an authorized state request whose
 * result is stored as stateSnapshot and committed, or cleared on failure. Step 1 reports a
 * NETWORK_ERROR to the owner, step 2 handles a disabled-settings result, and any other step
 * releases the owner's slot.
 */
package app.live;

import app.dispatch.DispatchRunnable;
import okhttp3.OkHttpClient;
import com.obtaza.ailive.BroadcastConfigActivity;

public final class StepRunnable implements Runnable {
    public final int step;
    public final InteractionSession owner;

    public StepRunnable(InteractionSession owner, int step) { this.step = step; this.owner = owner; }

    /**
     * Builds a step-1 runnable, which reports a network error.
     */
    public StepRunnable(InteractionSession owner, StatusInfo failure) { this.owner = owner; this.step = 1; }

    @Override
    public final void run() {
        switch (step) {
            case 0: {
                boolean enabled;
                AccountInfo http = owner.listener;
                BroadcastConfigActivity activity = (BroadcastConfigActivity) http.activity;
                // Stays null when the fetch throws or the config carries no interaction value.
                Boolean configEnabled = null;
                try {
                    PendingCredentials appConfig = ((ApiClient) http.client).fetchAppConfig(activity.backendUrl);
                    SyncOptions contact = appConfig.syncOptions;
                    activity.runOnUiThread(new DispatchRunnable(http, 9, contact));
                    configEnabled = appConfig.interactionEnabled;
                } catch (ApiException | RuntimeException ignored) { }
                // Without a server answer, fall back to the last known state for this account
                if (configEnabled != null)
                    enabled = configEnabled.booleanValue();
                else
                    enabled = Boolean.TRUE.equals(InteractionSession.enabledCache.get(owner.accountId));
                // The owner gets configEnabled even when it is null, before any state request
                // runs.
                owner.post(new DispatchRunnable(owner, 21, configEnabled));
                if (enabled) {
                    try {
                        BroadcastConfigActivity activity2 = (BroadcastConfigActivity) http.activity;
                        NetworkConstants stateTask = (NetworkConstants) http.network;
                        String taskAccount = (String) http.account;
                        // Both ApiException2 and runtime failures clear stateSnapshot, so a failed
                        // request never leaves an older snapshot in place.
                        FlagSet state = (FlagSet) BroadcastConfigActivity.runAuthorized(activity2, new AuthorizedRequestTask(http, stateTask, taskAccount));
                        owner.stateSnapshot = state;
                        owner.post(new StateCommit(owner, state, 0));
                    } catch (ApiException2 apiResult) {
                        owner.stateSnapshot = null;
                        owner.post(new DisabledInteractionTask(owner, apiResult));
                    } catch (RuntimeException ignored) {
                        owner.stateSnapshot = null;
                        // Runtime failures are routed to step 2 on the owner.
                        owner.post(new StepRunnable(owner, 2));
                    }
                }
                break;
            }
            case 1:
                ApiException2 error = new ApiException2(0, "NETWORK_ERROR", "");
                owner.onResponse(error);
                break;
            case 2: {
                ApiException2 apiResult = new ApiException2(0, "NETWORK_ERROR", "");
                OkHttpClient networkConfig = NetworkConstants.defaultConfig;
                if (apiResult.status == 503
                        && "INTERACTION_SETTINGS_DISABLED".equals(apiResult.code)) {
                    // Caching false for this account makes later step-0 runs without a server
                    // answer treat it as disabled; disabledNotified lets refreshHost run only
                    // once.
                    InteractionSession.enabledCache.put(owner.accountId, Boolean.valueOf(false));
                    if (!owner.disabledNotified) {
                        owner.disabledNotified = true;
                        owner.refreshHost();
                    }
                }
            } break;
            // Steps other than 0, 1 and 2 release the owner's slot.
            default: owner.releaseSlot();
        }
    }
}
