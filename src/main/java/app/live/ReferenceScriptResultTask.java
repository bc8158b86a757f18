/*
 * Applies a failed ReferenceScriptActivity request on the UI thread, with kind selecting the flow.
 * Each branch first clears busy, then drops the result if requestId differs from the activity's
 * requestCounter, the activity is finishing, or statusCode is 3. Kind 0 and the default kind
 * refresh the buttons and treat CANDIDATE_NOT_PENDING specially. Kind 1 handles script-generation
 * errors, and kind 2 passes everything to handleError.
 */
package app.live;

import android.widget.Toast;

import com.obtaza.ailive.R;
import com.obtaza.ailive.ReferenceScriptActivity;

public final class ReferenceScriptResultTask implements Runnable {
    public final ReferenceScriptActivity activity;
    public final int requestId;
    public final int statusCode;
    public final ApiException2 error;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        ReferenceScriptActivity activity2 = this.activity;
        // busy is cleared before the staleness check, so a dropped result still unblocks the
        // activity.
        activity2.busy = false;
        // A later request that has moved requestCounter on makes this result stale, and it is
        // ignored.
        int current = activity2.requestCounter.get();
        int expected = requestId;
        if (expected != current || activity2.isFinishing()) {
            return;
        }
        // Status 3 is checked after staleness and before the buttons are refreshed, so those
        // results leave the buttons untouched.
        if (statusCode == 3) return;
        activity2.updateButtons();
        // 候选已不再待处理：丢弃本地候选并重新拉取讲解。
        if (error.code.equals("CANDIDATE_NOT_PENDING")) {
            activity2.savePending();
            Toast.makeText(activity2, R.string.script_ignore_gone, Toast.LENGTH_LONG).show();
            activity2.openCandidate = false;
            activity2.fetchScript();
        } else {
            // Every other code goes to the activity's shared handleError.
            activity2.handleError(error);
        }
                break;
            }
            case 1: {
        ReferenceScriptActivity activity3 = this.activity;
        activity3.busy = false;
        int current = activity3.requestCounter.get();
        int expected = requestId;
        if (expected != current || activity3.isFinishing()) {
            return;
        }
        if (statusCode == 3) return;
        // Unlike the other kinds, this branch never calls updateButtons.
        if (error.code.equals("GENERATION_IN_PROGRESS")) {
            String generationSlotId = error.getBodyString("liveSlotId");
            String inFlightId = error.getBodyString("generationId");
            // The activity attaches only when the in-flight generation belongs to its own
            // liveSlotId and has a non-empty id; a generation for another slot just gets a toast.
            if (activity3.liveSlotId.equals(generationSlotId) && !inFlightId.isEmpty()) {
                // 本商品已有生成任务：接上该任务。
                activity3.startGeneration(inFlightId);
            } else {
                String liveSlotTitle = error.getBodyString("liveSlotTitle");
                // When the error body carries a slot title, the named message includes it; an
                // empty title falls back to the generic in-progress text.
                String messsage = liveSlotTitle.isEmpty() ? activity3.getString(R.string.script_generation_in_progress) : activity3.getString(R.string.script_generation_in_progress_named, liveSlotTitle);
                Toast.makeText(activity3, messsage, Toast.LENGTH_LONG).show();
            }
        } else if (SubscriptionStatus.isTerminalState(error.code) || "FREE_GENERATION_USED".equals(error.code) || "FREE_GENERATION_DAILY_LIMIT".equals(error.code)) {
            // 终态码或免费次数用尽时弹出激活提示。
            LiveHelpers.showActivationDialog(activity3, activity3.backendUrl, 2, error.code, error.getMessage());
        } else if (error.isLiveLocked()) {
            ReferenceScriptLauncher.showNoticeDialog(activity3);
        } else if (error.code.equals("MATERIALS_INCOMPLETE")) {
            Toast.makeText(activity3, R.string.reference_materials_incomplete, Toast.LENGTH_LONG).show();
        } else {
            // Anything else is wrapped in the generate-failed text, with detail from
            // liveSlotErrorText.
            Toast.makeText(activity3, activity3.getString(R.string.script_generate_failed, LiveHelpers.liveSlotErrorText(activity3, error)), Toast.LENGTH_LONG).show();
        }
                break;
            }
            case 2: {
        ReferenceScriptActivity activity = this.activity;
        activity.busy = false;
        int current = activity.requestCounter.get();
        int expected = requestId;
        if (expected != current || activity.isFinishing()) {
            return;
        }
        if (statusCode == 3) return;
        activity.updateButtons();
        // Kind 2 has no special codes and sends every error to handleError.
        activity.handleError(error);
                break;
            }
            default: {
        ReferenceScriptActivity activity = this.activity;
        activity.busy = false;
        int current = activity.requestCounter.get();
        int expected = requestId;
        if (expected != current || activity.isFinishing()) {
            return;
        }
        if (statusCode == 3) return;
        activity.updateButtons();
        // 候选已不再待处理：丢弃本地候选并关闭页面。
        if (error.code.equals("CANDIDATE_NOT_PENDING")) {
            activity.savePending();
            activity.closing = true;
            activity.finish();
        } else if (error.isLiveLocked()) {
            ReferenceScriptLauncher.showNoticeDialog(activity);
        } else {
            // Other errors show the live-start-failed text, with detail from liveSlotErrorText.
            Toast.makeText(activity, activity.getString(R.string.reference_live_start_failed, LiveHelpers.liveSlotErrorText(activity, error)), Toast.LENGTH_LONG).show();
        }
                break;
            }
        }
    }

    public ReferenceScriptResultTask(ReferenceScriptActivity activity, int requestId, int statusCode, ApiException2 error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.statusCode = statusCode;
        this.error = error;
    }

    /**
     * Selects the branch of run(): 0, 1, 2, or any other value for the last flow.
     */
    public final int kind;

}
