/*
 * Background task for ReferenceScriptActivity that calls its responseMapper and posts the outcome
 * back through runOnUiThread, tagged with requestId. Mode 0 generates a script, and any other mode
 * accepts a candidate. On ApiException2, ErrorCodes.handleAuthFailure turns the failure into an
 * error state. That state and the exception are then posted in a ReferenceScriptResultTask, using
 * mode 1 for generation and mode 3 for acceptance.
 */
package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptTask2 implements Runnable {
    public final int mode;
    public final ReferenceScriptActivity activity;
    public final String scriptText;
    public final String scriptName;
    public final String content;
    public final int requestId;

    /**
     * requestId comes first here, before the mode, unlike the field order.
     */
    public ReferenceScriptTask2(int requestId, int i, ReferenceScriptActivity referenceScriptActivity, String str, String str2, String str3) {
        this.mode = i;
        this.activity = referenceScriptActivity;
        this.scriptText = str;
        this.scriptName = str2;
        this.content = str3;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                try {
                    // backendUrl, liveSlotId and requirement are read from the activity when the
                    // task runs, so any change made after construction is seen.
                    String result = activity.responseMapper.generateScript(activity.backendUrl, scriptText, activity.liveSlotId, scriptName, activity.requirement, content);
                    // The success task gets the original scriptText alongside the result, together
                    // with the requestId.
                    activity.runOnUiThread(new ReferenceScriptTask(activity, requestId, scriptText, result, 3));
                } catch (ApiException2 e) {
                    // Generation passes scriptName to handleAuthFailure, while acceptance passes
                    // content instead.
                    int errorState = ErrorCodes.handleAuthFailure(activity, activity.session, activity.backendUrl, e, scriptName, null, new ReferenceScriptRunnable(activity, 1));
                    activity.runOnUiThread(new ReferenceScriptResultTask(activity, requestId, errorState, e, 1));
                }
                break;
            default:
                try {
                    activity.responseMapper.acceptCandidate(activity.backendUrl, scriptText, activity.liveSlotId, scriptName, content);
                    activity.runOnUiThread(new ReferenceScriptTask4(activity, requestId, 2));
                } catch (ApiException2 e) {
                    int errorState = ErrorCodes.handleAuthFailure(activity, activity.session, activity.backendUrl, e, content, null, new ReferenceScriptRunnable(activity, 1));
                    activity.runOnUiThread(new ReferenceScriptResultTask(activity, requestId, errorState, e, 3));
                }
                break;
        }
    }
}
