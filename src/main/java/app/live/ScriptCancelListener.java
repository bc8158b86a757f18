package app.live;

import android.content.DialogInterface;

import com.obtaza.ailive.MainActivity;

/**
 * 结算弹窗被取消时，把创建时捕获的结算 token 记为已显示，弹窗不再重复出现。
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
        // The key is saved exactly as given; the store ignores an empty one.
        activity.settingsStore.saveSettlementDialogShown(k);
    }
}
