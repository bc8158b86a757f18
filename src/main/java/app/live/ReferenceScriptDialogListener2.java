/*
 * Handles dialog buttons on the reference-script screen, ignoring which button was pressed and
 * acting by mode and skipApply. Mode 0 resets the baseline text from the loaded document and
 * refreshes. Any other mode saves pending edits and applies the loaded state.
 */
package app.live;

import android.content.DialogInterface;

import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptDialogListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final ReferenceScriptActivity activity;
    public final boolean skipApply;
    public final ApiMeta loader;

    public ReferenceScriptDialogListener2(ReferenceScriptActivity referenceScriptActivity, boolean z, ApiMeta weiXinLiveCache, int i) {
        this.mode = i;
        this.activity = referenceScriptActivity;
        this.skipApply = z;
        this.loader = weiXinLiveCache;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                int i2 = ReferenceScriptActivity.initialValue;
                if (!this.skipApply) {
                    ReferenceScriptActivity referenceScriptActivity = this.activity;
                    ScriptDocument jsonBodies = (ScriptDocument) this.loader.body;
                    // A null body sets the baseline to an empty string instead of keeping the
                    // previous baseline.
                    referenceScriptActivity.baselineText = jsonBodies == null ? "" : (String) jsonBodies.content;
                }
                this.activity.refreshView();
                return;
            default:
                int i3 = ReferenceScriptActivity.initialValue;
                // With skipApply set, neither mode touches the loaded data; both only refresh the
                // view.
                if (!this.skipApply) {
                    this.activity.savePending();
                    this.activity.applyLoadedState(this.loader);
                    return;
                }
                this.activity.refreshView();
                return;
        }
    }
}
