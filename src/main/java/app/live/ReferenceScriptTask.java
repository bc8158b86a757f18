/*
 * Runs one of four steps of reference-script generation for the activity, chosen by type. Type 0
 * is a poll tick that either gives up into a wait state or schedules a type 2 poll. Types 1 and 2
 * call the backend generator and post the result or error to the UI thread. Any other type clears
 * busy, saves the pending script and starts generation again. The poll step and the restart step
 * compare requestId with the activity's counter, so a task left over from an older request does
 * nothing.
 */
package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptTask implements Runnable {
    public final int type;
    public final ReferenceScriptActivity activity;
    public final int requestId;
    public final String name;
    public final String text;

    public ReferenceScriptTask(ReferenceScriptActivity activity, int requestId, String name, String text, int type) {
        this.type = type;
        this.activity = activity;
        this.requestId = requestId;
        this.name = name;
        this.text = text;
    }

    /**
     * The two constructors differ only in parameter order; the fields they set are the same.
     */
    public ReferenceScriptTask(ReferenceScriptActivity activity, String name, String text, int requestId, int type) {
        this.type = type;
        this.activity = activity;
        this.name = name;
        this.text = text;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        int type = this.type;
        int requestId = this.requestId;
        ReferenceScriptActivity activity = this.activity;
        switch (type) {
            case 0: {
                int current = activity.requestCounter.get();
                if (requestId == current && !activity.isFinishing() && activity.executor != null) {
                    // Give up after 20 minutes, otherwise poll again
                    if (System.currentTimeMillis() - activity.requestStartedAt > 1200000L) {
                        activity.enterWaitState();
                    } else {
                        activity.executor.execute(new ReferenceScriptTask(activity, this.name, this.text, requestId, 2));
                    }
                }
                return;
            }
            case 1: {
                String name = this.name;
                String text = this.text;
                // The token is read first so the auth-failure handler receives the same token the
                // request sent.
                String token = activity.session.getToken();
                try {
                    CandidateStatus status = activity.responseMapper.generate(activity.backendUrl, name, activity.liveSlotId, text, token);
                    activity.runOnUiThread(new TaskRunnable2(activity, requestId, status, text, 22));
                } catch (ApiException2 e) {
                    // handleAuthFailure gets a retry runnable; when it returns 3, the failure UI
                    // task is not posted.
                    if (ErrorCodes.handleAuthFailure(activity, activity.session, activity.backendUrl, e, token, null, new ReferenceScriptRunnable(activity, 1)) != 3) {
                        activity.runOnUiThread(new ReferenceScriptTask4(activity, requestId, 0));
                    }
                }
                return;
            }
            case 2: {
                String name = this.name;
                String text = this.text;
                int initialValue = ReferenceScriptActivity.initialValue;
                try {
                    // Unlike type 1, a failure here goes straight to the UI without auth-failure
                    // handling.
                    CandidateStatus status = activity.responseMapper.generate(activity.backendUrl, name, activity.liveSlotId, text, activity.session.getToken());
                    activity.runOnUiThread(new DispatchTask(activity, requestId, status, 21));
                } catch (ApiException2 e) {
                    activity.runOnUiThread(new ScriptActivityTask(activity, requestId, e, 0));
                }
                return;
            }
            default:
                // busy is cleared even when the request is stale or the activity is finishing.
                activity.busy = false;
                if (requestId == activity.requestCounter.get() && !activity.isFinishing()) {
                    String liveSlotId = activity.liveSlotId;
                    String name = this.name;
                    String text = this.text;
                    // The script is saved before generation restarts with the same text.
                    ViewUtils.savePendingScript(activity, name, liveSlotId, text);
                    activity.startGeneration(text);
                }
                return;
        }
    }
}
