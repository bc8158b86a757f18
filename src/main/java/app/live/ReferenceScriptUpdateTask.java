/*
 * Submits a script change of the given type to the backend and reports back on the UI thread.
 * Success posts a completion task. A failure first goes through auth-failure handling, and then
 * its outcome and the exception are posted together.
 */
package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptUpdateTask implements
Runnable {
    public final int type;
    public final ReferenceScriptActivity activity;
    public final int requestId;
    public final String name;
    public final String text;
    public final String extra;

    public ReferenceScriptUpdateTask(int type, int requestId, ReferenceScriptActivity activity, String name, String text, String extra) {
        this.activity = activity;
        this.name = name;
        this.text = text;
        this.type = type;
        this.extra = extra;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        ReferenceScriptActivity activity = this.activity;
        String str = this.name;
        String str2 = this.text;
        int i = this.type;
        String extra = this.extra;
        int i2 = this.requestId;

        int i3 = ReferenceScriptActivity.initialValue;
        try {
            // type chooses the kind of submission; extra is passed through as given.
            activity.responseMapper.submitScript(i, activity.backendUrl, str, activity.liveSlotId, str2, extra);
            activity.runOnUiThread(new ReferenceScriptTask4(activity, i2, 1));
        } catch (ApiException2 e) {
            int outcome = ErrorCodes.handleAuthFailure(activity, activity.session, activity.backendUrl, e, str2, null, new ReferenceScriptRunnable(activity, 1));
            // The auth outcome code and the exception are both handed to the UI task.
            activity.runOnUiThread(new ReferenceScriptResultTask(activity, i2, outcome, e, 2));
        }
    }
}
