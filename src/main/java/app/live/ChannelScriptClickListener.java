/*
 * Click handler for a ChannelCustomerScriptActivity whose action depends on mode: modes 0 and 1
 * both finish the activity, and any other mode calls runInBackground with three new
 * ScriptLoadCallback instances and the flag true.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.ChannelCustomerScriptActivity;

public final class ChannelScriptClickListener implements View.OnClickListener {
    public final int mode;
    public final ChannelCustomerScriptActivity activity;

    public ChannelScriptClickListener(ChannelCustomerScriptActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = mode;
        ChannelCustomerScriptActivity this$0 = activity;
        switch (i) {
            case 0:
                int i2 = ChannelCustomerScriptActivity.DEFAULT_MODE;
                this$0.finish();
                break;
            case 1:
                int i3 = ChannelCustomerScriptActivity.DEFAULT_MODE;
                this$0.finish();
                break;
            default:
                int i4 = ChannelCustomerScriptActivity.DEFAULT_MODE;
                // Three separate ScriptLoadCallback objects are created for the one activity, and
                // this listener keeps none of them.
                this$0.runInBackground(new ScriptLoadCallback(this$0), new ScriptLoadCallback(this$0), new ScriptLoadCallback(this$0), true);
                break;
        }
    }
}
