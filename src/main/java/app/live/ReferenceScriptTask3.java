/*
 * Runnable for the reference script screen, with two modes picked by the constructor's argument
 * order. Mode 1 fetches a script on the calling thread and posts the result or error back to the
 * UI thread, tagged with the request counter. Mode 0 runs on the UI thread to finish a save: it
 * clears local pending data and closes the screen with RESULT_OK.
 */
package app.live;

import android.widget.Toast;

import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptTask3 implements Runnable {
    /**
     * 0 when built as (activity, int, String) and 1 when built as (activity, String, int).
     */
    public final int mode;
    public final ReferenceScriptActivity activity;
    public final int requestId;
    public final String content;

    public ReferenceScriptTask3(
            ReferenceScriptActivity activity,
            int requestId,
            String content
    ) {
        this.mode = 0;
        this.activity = activity;
        this.requestId = requestId;
        this.content = content;
    }

    public ReferenceScriptTask3(
            ReferenceScriptActivity activity,
            String content,
            int requestId
    ) {
        this.mode = 1;
        this.activity = activity;
        this.content = content;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ReferenceScriptActivity activity = this.activity;
                // busy is cleared before the staleness check, so even an outdated result releases
                // the screen.
                activity.busy = false;
                int current = activity.requestCounter.get();
                // Only the latest request may finish the screen. An older requestId, or an
                // activity already finishing, stops here.
                if (this.requestId != current || activity.isFinishing()) {
                    return;
                }
                activity.savePending();
                // The cached script entry is evicted after the pending state is saved, so the
                // cache no longer returns the old content.
                activity.localStore.evictEntry(
                        activity.scriptRequest,
                        activity.buildCacheKey()
                );
                String liveSlotId = activity.liveSlotId;
                ViewUtils.clearPendingScript(activity, this.content, liveSlotId);
                activity.closing = true;
                Toast.makeText(activity, 2131887429, 0).show();
                // -1 is RESULT_OK, so the caller sees a successful save.
                activity.setResult(-1);
                activity.finish();
                return;
            default:
                String liveSlotId1 = this.content;
                int requestCounter = this.requestId;
                ReferenceScriptActivity referenceScriptActivity = this.activity;
                String sessionToken = referenceScriptActivity.session.getToken();
                try {
                    // This is a blocking call. Both outcomes are handed back to the UI thread
                    // together with the request counter, so the UI side can ignore replies for
                    // superseded requests.
                    ApiMeta loader = referenceScriptActivity.responseMapper.fetchScript(referenceScriptActivity.backendUrl, liveSlotId1, referenceScriptActivity.liveSlotId, sessionToken);
                    referenceScriptActivity.runOnUiThread(new DispatchTask(referenceScriptActivity, requestCounter, loader, 22));
                    return;
                } catch (ApiException2 error) {
                    referenceScriptActivity.runOnUiThread(new ScriptActivityTask(referenceScriptActivity, requestCounter, error, 1));
                    return;
                }
        }
    }

}
