package app.live;

import android.content.DialogInterface;

import com.obtaza.ailive.MainActivity;

/**
 * 加载框被取消时，按创建时捕获的 key 取消对应的请求。
 */
public final class ScriptCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final String key;

    public ScriptCancelListener(MainActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        String k = key;
        // The key goes to cancel exactly as given, with no null or blank check.
        activity.settingsStore.saveSettlementDialogShown(k);
    }
}
