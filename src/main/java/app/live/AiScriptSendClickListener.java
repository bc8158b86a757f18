/*
 * Handles the send button on the AI script screen by validating the prompt and current script,
 * building a request identity, and running the generation request on the activity's worker
 * executor. The sendingFlag and completedFlag one-element arrays are shared with the success and
 * failure callbacks, so all of them see the same in-progress state. preSend runs once before any
 * request starts. When nothing is submitted, onFailure is called to undo that setup.
 */
package app.live;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obtaza.ailive.AiScriptActivity;

import java.util.concurrent.Executor;

public final class AiScriptSendClickListener implements View.OnClickListener {
    public final AiScriptActivity activity;
    public final EditText inputField;
    /**
     * One-element array shared with the callbacks. It is true while a send is in flight, and it
     * blocks repeated taps.
     */
    public final boolean[] sendingFlag;
    public final DeferredTask preSend;
    public final String prefix;
    public final CancelableDialog dialog;
    public final boolean[] completedFlag;

    public AiScriptSendClickListener(
            AiScriptActivity activity,
            EditText inputField,
            boolean[] sendingFlag,
            DeferredTask preSend,
            String prefix,
            CancelableDialog dialog,
            boolean[] completedFlag
    ) {
        this.activity = activity;
        this.inputField = inputField;
        this.sendingFlag = sendingFlag;
        this.preSend = preSend;
        this.prefix = prefix;
        this.dialog = dialog;
        this.completedFlag = completedFlag;
    }

    @Override
    public final void onClick(View view) {
        int i = AiScriptActivity.DEFAULT_MODE;
        String prompt = ViewUtils.textOrEmpty(this.inputField).trim();
        // A blank prompt, or a send already in flight, leaves the click with no effect, and
        // preSend does not run.
        if (prompt.isEmpty() || this.sendingFlag[0]) {
            return;
        }
        ViewUtils.hideKeyboard(view);
        boolean[] sendingFlag = this.sendingFlag;
        // Set before any early return below, so every failure path must go through onFailure to
        // clear it again.
        sendingFlag[0] = true;
        this.preSend.run();
        PlaybackTask3 onSuccess = new PlaybackTask3(sendingFlag, this.completedFlag, this.preSend, 1);
        AiScriptResetTask onFailure = new AiScriptResetTask(sendingFlag, this.preSend, 1);
        AiScriptActivity aiScriptActivity = this.activity;
        Executor executor = aiScriptActivity.worker;
        // With no worker or when the activity refuses submission, the flag set above is rolled
        // back at once through onFailure.
        if (executor == null || !aiScriptActivity.canSubmit()) {
            onFailure.run();
            return;
        }
        String currentScript = ViewUtils.textOrEmpty(aiScriptActivity.scriptInput);
        int[] spaceCodePoints = TextFormat.SPACE_CODE_POINTS;
        // Scripts longer than 20000 characters are rejected with a toast before any request is
        // made.
        if (currentScript != null && currentScript.length() > 20000) {
            Toast.makeText(aiScriptActivity, 2131887430, 0).show();
            onFailure.run();
            return;
        }

        // A script that still equals baseText is sent as null, meaning the script is unchanged.
        String originalScript = currentScript.equals(aiScriptActivity.baseText) ? null : currentScript;
        StringBuilder idBuilder = new StringBuilder();
        idBuilder.append(this.prefix);
        idBuilder.append("\n");
        idBuilder.append(prompt);
        idBuilder.append("\n");
        idBuilder.append(originalScript == null ? "" : originalScript);
        // For example, prefix "p", prompt "hi" and an unchanged script give "p\nhi\n".
        String identity = idBuilder.toString();
        // The same identity reuses the stored slot id, so resending an identical request keeps its
        // slot. Any change in prefix, prompt or script creates a fresh "ai-script-slot" id.
        if (aiScriptActivity.pendingTitle == null || !identity.equals(aiScriptActivity.pendingSlotId)) {
            aiScriptActivity.pendingTitle = ApiClient3.newId("ai-script-slot");
            aiScriptActivity.pendingSlotId = identity;
        }
        String slotId = aiScriptActivity.pendingTitle;
        String sessionToken = (String) aiScriptActivity.account.method;
        // busy is set and rendered on this thread before the background task starts.
        aiScriptActivity.busy = true;
        aiScriptActivity.renderState();
        executor.execute(new BackgroundTask3(aiScriptActivity, sessionToken, prompt, slotId, this.prefix, originalScript, this.dialog, onSuccess, onFailure));
    }
}
