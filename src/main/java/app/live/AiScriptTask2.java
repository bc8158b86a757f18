/*
 * Applies the failed end of an AI script request to its screen, dropping or downgrading it when
 * the screen is closing or has moved on. A token check against requestCounter and a version check
 * against generation decide whether to only re-render or also restore input and record state.
 */
package app.live;

import com.obtaza.ailive.AiScriptActivity;

public final class AiScriptTask2
implements Runnable {
    public final int token;

    public final int version;
    public final AiScriptActivity activity;
    public final int status;
    public final ApiException2 error;

    public AiScriptTask2(AiScriptActivity aiScriptActivity, int token, int status, ApiException2 apiException, int version) {
        this.activity = aiScriptActivity;
        this.token = token;
        this.status = status;
        this.error = apiException;
        this.version = version;
    }

    @Override
    public final void run() {
        AiScriptActivity aiScriptActivity = this.activity;
        // Cleared before any check, so even a stale or closing screen is marked not busy.
        aiScriptActivity.busy = false;
        if (aiScriptActivity.isFinishing()) return;
        if (aiScriptActivity.isDestroyed()) return;
        if (this.token != aiScriptActivity.requestCounter) {
            aiScriptActivity.renderState();
            return;
        }
        // Status 3 ends silently, without re-rendering.
        if (this.status == 3) return;
        String code = this.error.code;
        if (code.equals("AI_SCRIPT_DISABLED")) {
            aiScriptActivity.disableAutoStart();
            return;
        }
        if (aiScriptActivity.generation != this.version) {
            aiScriptActivity.renderState();
            return;
        }
        RecoveryTracker syncStateHolder = aiScriptActivity.state;
        Entitlement attempt = syncStateHolder.attempt;
        RequestBuilder request;
        String inputText;
        if (attempt != null && (request = attempt.request) != null) {
            inputText = (String) request.buffer;
        } else {
            inputText = "";
        }
        // The input is restored from the attempt's request buffer only when the state holder
        // reports state 5.
        if (syncStateHolder.currentState() == 5) {
            aiScriptActivity.setInputText(inputText);
        }
        aiScriptActivity.warningShown = true;
        aiScriptActivity.lastState = syncStateHolder.currentState();
        aiScriptActivity.renderState();
    }
}
