/*
 * Handles the two buttons of a reference-script dialog, and each dismisses the dialog first.
 * Action 0 marks the activity busy and queues a ReferenceScriptTask2 on its executor. Any other
 * action sets closing, saves pending state and finishes.
 */
package app.live;

import androidx.appcompat.app.AlertDialog;
import android.view.View;

import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptClickListener implements View.OnClickListener {
    public final int action;
    public final ReferenceScriptActivity activity;
    public final AlertDialog dialog;

    public ReferenceScriptClickListener(ReferenceScriptActivity activity, AlertDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                int unused = ReferenceScriptActivity.initialValue;
                dialog.dismiss();
                ReferenceScriptActivity activity = this.activity;
                // Busy is set and the buttons updated before the task is queued, so the buttons
                // reflect the running request.
                activity.busy = true;
                activity.updateButtons();
                String id = activity.candidateId;
                String sessionId = (String) activity.account.method;
                String origin = activity.session.getToken();
                // incrementAndGet gives each request a distinct, increasing sequence number, which
                // is passed to the task.
                int sequence = activity.requestCounter.incrementAndGet();
                activity.executor.execute(new ReferenceScriptTask2(sequence, 1, activity, sessionId, id, origin));
                break;
            default:
                int unused2 = ReferenceScriptActivity.initialValue;
                activity = this.activity;
                dialog.dismiss();
                // closing is set before savePending and finish run.
                activity.closing = true;
                activity.savePending();
                activity.finish();
                break;
        }
    }
}
