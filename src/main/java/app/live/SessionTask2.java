/*
 * Holds either service-session collaborators or a boxed result, depending on the constructor, in
 * untyped fields. resetSession clears all stored recovery and session data once. stopService marks
 * the runtime as stopped, persists and broadcasts that state, and reports the stop unless an
 * automatic restart is pending.
 */
package app.live;

import android.content.SharedPreferences;

import com.obtaza.ailive.AssistantForegroundService;

public final class SessionTask2 {
    /**
     * Typed Object because the two constructors store different types. Each method casts to the
     * type it expects.
     */
    public final Object serviceHolder;
    public final Object data;
    public final Object stopContext;
    public boolean resetDone;
    public boolean stopDone;

    public SessionTask2(
            RemoteSessionController controller,
            RemoteSessionController serviceIntent,
            ForegroundServiceState pollAction
    ) {
        this.serviceHolder = controller;
        this.data = serviceIntent;
        this.stopContext = pollAction;
    }

    public SessionTask2(
            Integer code,
            Boolean flag,
            String text,
            boolean resetDone,
            boolean stopDone
    ) {
        this.serviceHolder = code;
        this.data = flag;
        this.stopContext = text;
        this.resetDone = resetDone;
        this.stopDone = stopDone;
    }

    public void resetSession() {
        // resetDone is set only at the end, so a reset that throws part-way can be attempted
        // again.
        if (this.resetDone) {
            return;
        }
        AssistantForegroundService service = ((RemoteSessionController) this.serviceHolder).service;
        service.sessionCache.clear();
        SharedPreferences preferences = service.getApplicationContext().getSharedPreferences("reference_script_recovery_store", 0);
        new PlaybackAttemptLedger(9);
        if (preferences == null) {
            throw new IllegalArgumentException("Recovery persistence is required.");
        }
        // commit writes synchronously, so the recovery store is empty before the steps that
        // follow.
        preferences.edit().clear().commit();
        LiveHelpers.clearLiveSessionRecovery(service);
        LiveHelpers.clearRestartTimestamps(service);
        RuntimeStore runtimeStore = service.runtimeStore;
        String string = runtimeStore.prefs.getString("settlement_dialog_token", "");
        if (string == null) {
            string = "";
        }
        // A stored settlement dialog token is marked as shown before the session is cleared.
        if (!string.isEmpty()) {
            runtimeStore.saveSettlementDialogShown(string);
        }
        service.recoverySessionId = "";
        service.onRecoveryCleared();
        this.resetDone = true;
    }

    public void stopService() {
        if (this.stopDone) {
            return;
        }
        // The flag is set before any work, so a second call returns even if this one throws.
        this.stopDone = true;
        ForegroundServiceState foregroundServiceState = (ForegroundServiceState) this.stopContext;
        AssistantForegroundService service = foregroundServiceState.service;
        ServerAddress endpoint = foregroundServiceState.options;
        boolean autoRestart = foregroundServiceState.autoRestart;
        long[] timings = AssistantForegroundService.TIMINGS;
        String baseUrl = endpoint.primary;
        ChannelConfig currentRuntime;
        // The in-memory runtime state is preferred. Otherwise the persisted one is read, and only
        // its path and query carry over into the stopped state.
        if (service.runtimeState == null) {
            currentRuntime = service.runtimeStore.readRuntimeState();
        } else {
            currentRuntime = service.runtimeState;
        }
        ChannelConfig runtime2 = currentRuntime;
        service.runtimeState = new ChannelConfig("stopped", service.getString(2131887975), service.getString(2131887974), "", runtime2.path, runtime2.query, false);
        service.runtimeStore.saveRuntime(service.runtimeState, false);
        RuntimeStore.broadcastRuntimeUpdated(service);
        // The backend is told about the stop only when no automatic restart follows.
        if (!autoRestart) {
            service.reportStop(baseUrl, null, null, null);
        }
        service.updateState(0);
    }
}
