/*
 * Fetches the remote app config for one script label and stores its enabled and forceUpdate flags
 * through ActivityHelper. If the fetch or that save throws ApiException or a RuntimeException, the
 * task stores the label's current enabled flag again together with its own forceUpdate value.
 */
package app.live;

import okhttp3.OkHttpClient;
import android.content.Context;

import com.obtaza.ailive.AiScriptActivity;

public final class ProbeAndApplyTask implements Runnable {
    public final Context context;
    public final OkHttpClient settings;
    public final String label;
    public final boolean forceUpdate;

    public ProbeAndApplyTask(Context context, OkHttpClient settings, String label, boolean forceUpdate) {
        this.context = context;
        this.settings = settings;
        this.label = label;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final void run() {
        Context context = this.context;
        OkHttpClient settings = this.settings;
        String label = this.label;
        int n = AiScriptActivity.DEFAULT_MODE;
        Boolean result = null;
        try {
            PendingCredentials appConfig = new ApiClient(settings).fetchAppConfig(label);
            boolean enabled = appConfig.enabled;
            ActivityHelper.saveScriptFlags(context, label, enabled, appConfig.forceUpdate);
            result = enabled;
        }
        catch (ApiException | RuntimeException runtimeException) {}
        // result stays null only when the try block threw. In that case the stored enabled value
        // is kept, and only forceUpdate is replaced by the value given at construction.
        if (result == null) {
            ActivityHelper.saveScriptFlags(context, label, ActivityHelper.isScriptEnabled(context, label), this.forceUpdate);
        }
    }
}
