/*
 * Runs off the UI thread. It uses one session token to fetch the script entitlement and then the
 * quota summary, and hands both to the activity on the UI thread through AiScriptTask3. If the
 * script load throws ApiException2, the error and the return value of ErrorCodes.handleAuthFailure
 * go to AiScriptTask2 instead, and no quota fetch is made.
 */
package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.AiScriptActivity;

// Loads a script and, when available, its cloud copy, then posts the result to AiScriptActivity.
public final class AiScriptLoader implements Runnable {
    public final AiScriptActivity activity;
    public final String scriptId;
    public final int requestCode;
    public final int index;
    public final boolean refresh;
    public final Runnable onDone;

    public AiScriptLoader(AiScriptActivity aiScriptActivity, String str, int i, int i2, boolean z, Runnable runnable) {
        this.activity = aiScriptActivity;
        this.scriptId = str;
        this.requestCode = i;
        this.index = i2;
        this.refresh = z;
        this.onDone = runnable;
    }

    @Override
    public final void run() {
        FileCacheEntry cloudScript;
        String s2 = this.scriptId;
        int i = this.requestCode;
        int i2 = this.index;
        AiScriptActivity aiScriptActivity = this.activity;
        // The token is read once, so both requests and any auth failure handling see the same
        // value.
        String token = aiScriptActivity.sessionStore.getToken();
        try {
            Entitlement script = aiScriptActivity.repository.loadScript(aiScriptActivity.backendUrl, s2, token);
            try {
                // A failing quota fetch is not fatal. It leaves cloudScript null, and the script
                // result is still posted with the null value.
                cloudScript = aiScriptActivity.cloudSync.fetchQuotaSummary(aiScriptActivity.backendUrl, s2, token);
            } catch (ProcessingException | RuntimeException unused) {
                cloudScript = null;
            }
            aiScriptActivity.runOnUiThread(new AiScriptTask3(aiScriptActivity, i, cloudScript, i2, script, this.refresh, this.onDone));
        } catch (ApiException2 e) {
            // The auth handler gets AiScriptActivityTask type 2 as its last action, and its
            // integer result is forwarded to the UI task together with the exception.
            aiScriptActivity.runOnUiThread(new AiScriptTask2(aiScriptActivity, i, ErrorCodes.handleAuthFailure(aiScriptActivity, aiScriptActivity.sessionStore, aiScriptActivity.backendUrl, e, token, null, new AiScriptActivityTask(aiScriptActivity, 2)), e, i2));
        }
    }
}
