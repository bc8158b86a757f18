/*
 * Finishes a reference script request on its screen, with action choosing the outcome. Each action
 * checks that requestId still equals the screen's request counter and that the screen is not
 * finishing. Action 0 shows the failure status. Action 1 and any other action save the pending
 * script, drop the cached entry and close the screen; action 1 also shows a toast and returns
 * RESULT_OK.
 */
package app.live;

import android.widget.Toast;

import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptTask4 implements Runnable {
    public final int requestId;

    public final ReferenceScriptActivity activity;
    public final int action;

    public ReferenceScriptTask4(ReferenceScriptActivity activity, int requestId, int action) {
        this.action = action;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                ReferenceScriptActivity referenceScriptActivity = this.activity;
                int currentRequest = referenceScriptActivity.requestCounter.get();
                if (this.requestId != currentRequest) return;
                if (referenceScriptActivity.isFinishing()) return;
                // Stops polling and shows status 4 with the last active time reset to 0.
                referenceScriptActivity.cancelPoll();
                referenceScriptActivity.currentMode = 4;
                LiveHelpers.bindStatusView(referenceScriptActivity.rootView, 4, true);
                LiveHelpers.bindLastActiveTime(referenceScriptActivity.rootView, 0L);
                return;
            }
            case 1: {
                ReferenceScriptActivity referenceScriptActivity = this.activity;
                // Cleared before the staleness checks, so a stale reply still frees the screen.
                referenceScriptActivity.busy = false;
                int currentRequest = referenceScriptActivity.requestCounter.get();
                if (this.requestId != currentRequest) return;
                if (referenceScriptActivity.isFinishing()) return;
                referenceScriptActivity.savePending();
                referenceScriptActivity.localStore.evictEntry(referenceScriptActivity.scriptRequest, referenceScriptActivity.buildCacheKey());
                // Set before finish; the -1 below is Activity.RESULT_OK.
                referenceScriptActivity.closing = true;
                Toast.makeText(referenceScriptActivity, 2131887429, 0).show();
                referenceScriptActivity.setResult(-1);
                referenceScriptActivity.finish();
                return;
            }
        }
        // Other actions close the same way as action 1 but without a toast or result code.
        ReferenceScriptActivity referenceScriptActivity = this.activity;
        referenceScriptActivity.busy = false;
        int currentRequest = referenceScriptActivity.requestCounter.get();
        if (this.requestId != currentRequest) return;
        if (referenceScriptActivity.isFinishing()) return;
        referenceScriptActivity.savePending();
        referenceScriptActivity.localStore.evictEntry(referenceScriptActivity.scriptRequest, referenceScriptActivity.buildCacheKey());
        referenceScriptActivity.closing = true;
        referenceScriptActivity.finish();
    }
}
