/*
 * Handles the button clicks of a reference-script screen, with the action number choosing what a
 * click does. The choices are closing, generating or fetching a script, saving edited text,
 * confirming through a dialog, opening the generate dialog, and opening a stored draft. Background
 * work goes to the activity's executor. Before handing off a task, the handler usually sets the
 * activity's busy flag and takes a fresh number from the shared requestCounter for it. The
 * activity's currentMode decides which kind of save or fetch a click starts.
 */
package app.live;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.common.RowCallback;
import com.obtaza.ailive.ReferenceScriptActivity;

import java.util.concurrent.atomic.AtomicInteger;

public final class ButtonClickHandler implements View.OnClickListener {
    /**
     * Actions 0 and 1 both close the screen; any value above 6 marks the activity as closing and
     * finishes it.
     */
    public final int action;
    public final ReferenceScriptActivity activity;

    public ButtonClickHandler(ReferenceScriptActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                int i = ReferenceScriptActivity.initialValue;
                activity.handleClose();
                return;
            case 1:
                int i1 = ReferenceScriptActivity.initialValue;
                activity.handleClose();
                return;
            case 2:
                ReferenceScriptActivity scriptActivity = this.activity;
                // In mode 4 the click re-fetches the script. Otherwise generation starts only when
                // an executor exists and no request is in flight.
                if (scriptActivity.currentMode == 4) {
                    scriptActivity.fetchScript();
                } else if (scriptActivity.executor != null && !scriptActivity.busy) {
                    // busy is set before dispatch so that repeated taps are ignored. The task
                    // receives the current token and a new ls-gen id, and the start time is
                    // recorded.
                    scriptActivity.busy = true;
                    scriptActivity.generationStartedAt = System.currentTimeMillis();
                    String tag = ApiClient3.newId("ls-gen");
                    String candidateId = (String) scriptActivity.account.method;
                    String token = scriptActivity.session.getToken();
                    int requestId = scriptActivity.requestCounter.incrementAndGet();
                    scriptActivity.executor.execute(new ReferenceScriptTask2(requestId, 0, scriptActivity, candidateId, token, tag));
                }
                return;
            case 3:
                ReferenceScriptActivity scriptActivity3 = this.activity;
                AtomicInteger sequence = scriptActivity3.requestCounter;
                // A save is ignored while busy. Only modes 5 and 6 save, and every other mode does
                // nothing.
                if (scriptActivity3.busy) {
                    return;
                }
                int mode = scriptActivity3.currentMode;
                if (mode == 6) {
                    String newText = scriptActivity3.getInputText();
                    // Mode 6 also needs a candidate id, and a zero count from countWhitespace is
                    // treated as having no usable text.
                    if (scriptActivity3.candidateId.isEmpty() || TextFormat.countWhitespace(newText) == 0) {
                        Toast.makeText(scriptActivity3, 2131887419, 0).show();
                        return;
                    } else if (newText != null && newText.length() > 20000) {
                        Toast.makeText(scriptActivity3, 2131887430, 0).show();
                        return;
                    } else {
                        // The draft is saved locally, busy is set and the buttons are refreshed,
                        // all before the background task is dispatched.
                        scriptActivity3.saveDraft();
                        scriptActivity3.busy = true;
                        scriptActivity3.updateButtons();
                        // The version of the loaded script document is sent along, or 0 when no
                        // script state or body is loaded.
                        int updatedAt = 0;
                        ApiMeta state = scriptActivity3.scriptState;
                        if (state != null && state.body != null) {
                            updatedAt = ((ScriptDocument) state.body).version;
                        }
                        String candidateId = scriptActivity3.candidateId;
                        String candidateVersion = (String) scriptActivity3.account.method;
                        String token = scriptActivity3.session.getToken();
                        int requestId = sequence.incrementAndGet();
                        scriptActivity3.executor.execute(new DeferredServiceTask(scriptActivity3, candidateVersion, candidateId, token, updatedAt, newText, requestId));
                        return;
                    }
                } else if (mode == 5) {
                    // Mode 5 applies the same checks and dispatch as mode 6 without the candidate
                    // id, and it uses ReferenceScriptUpdateTask.
                    String newText2 = scriptActivity3.getInputText();
                    if (TextFormat.countWhitespace(newText2) == 0) {
                        Toast.makeText(scriptActivity3, 2131887419, 0).show();
                        return;
                    } else if (newText2 != null && newText2.length() > 20000) {
                        Toast.makeText(scriptActivity3, 2131887430, 0).show();
                        return;
                    } else {
                        scriptActivity3.saveDraft();
                        scriptActivity3.busy = true;
                        scriptActivity3.updateButtons();
                        int updatedAt2 = 0;
                        ApiMeta state2 = scriptActivity3.scriptState;
                        if (state2 != null && state2.body != null) {
                            updatedAt2 = ((ScriptDocument) state2.body).version;
                        }
                        String candidateVersion2 = (String) scriptActivity3.account.method;
                        String token2 = scriptActivity3.session.getToken();
                        int requestId2 = sequence.incrementAndGet();
                        scriptActivity3.executor.execute(new ReferenceScriptUpdateTask(updatedAt2, requestId2, scriptActivity3, candidateVersion2, token2, newText2));
                        return;
                    }
                } else {
                    return;
                }
            case 4:
                // The confirmation dialog is offered only when the activity is idle and a
                // candidate id exists.
                if (!activity.busy && !activity.candidateId.isEmpty()) {
                    View dialogView = activity.getLayoutInflater().inflate(2131558491, null, false);
                    ((TextView) dialogView.findViewById(2131363664)).setText(2131887284);
                    ((TextView) dialogView.findViewById(2131363660)).setText(2131887282);
                    ((TextView) dialogView.findViewById(2131363662)).setText(2131887283);
                    AlertDialog dialog = activity.createDialog(dialogView);
                    // One button only dismisses the dialog; the other passes the activity and the
                    // dialog to ReferenceScriptClickListener action 0.
                    dialogView.findViewById(2131363662).setOnClickListener(new DismissClickListener(dialog, 13));
                    dialogView.findViewById(2131363661).setOnClickListener(new ReferenceScriptClickListener(activity, dialog, 0));
                    dialog.show();
                    return;
                }
                return;
            case 5:
                int i3 = ReferenceScriptActivity.initialValue;
                // A locked live slot shows a notice instead. Otherwise the draft is saved before
                // the generate dialog opens, and the dialog's result goes to RowCallback action 9.
                if (activity.liveLocked) {
                    ReferenceScriptLauncher.showNoticeDialog(activity);
                    return;
                }
                activity.saveDraft();
                ReferenceScriptLauncher.showGenerateDialog(activity, activity.backendUrl, activity.liveSlotId, activity.liveSlotTitle, new RowCallback(9, activity));
                return;
            case 6:
                ReferenceScriptActivity scriptActivity4 = this.activity;
                ApiMeta state3 = scriptActivity4.scriptState;
                // A non-empty hint in the script state opens that draft; without a hint, the click
                // follows the same path as action 5.
                if (state3 != null) {
                    String draftIdToOpen = (String) state3.hint;
                    if (!draftIdToOpen.isEmpty()) {
                        // The draft is saved only when the editor text differs from the baseline
                        // text.
                        if (!scriptActivity4.getInputText().equals(scriptActivity4.baselineText)) {
                            scriptActivity4.saveDraft();
                        }
                        // Polling is cancelled and the screen is switched to mode 1 with its
                        // status view bound before the draft load is dispatched.
                        scriptActivity4.openCandidate = true;
                        scriptActivity4.cancelPoll();
                        scriptActivity4.currentMode = 1;
                        LiveHelpers.bindStatusView(scriptActivity4.rootView, 1, true);
                        int requestId3 = scriptActivity4.requestCounter.incrementAndGet();
                        String candidateVersion3 = (String) scriptActivity4.account.method;
                        scriptActivity4.executor.execute(new ReferenceScriptTask(scriptActivity4, candidateVersion3, draftIdToOpen, requestId3, 1));
                        return;
                    }
                }
                if (scriptActivity4.liveLocked) {
                    ReferenceScriptLauncher.showNoticeDialog(scriptActivity4);
                    return;
                } else {
                    scriptActivity4.saveDraft();
                    ReferenceScriptLauncher.showGenerateDialog(scriptActivity4, scriptActivity4.backendUrl, scriptActivity4.liveSlotId, scriptActivity4.liveSlotTitle, new RowCallback(9, scriptActivity4));
                    return;
                }
            default:
                activity.closing = true;
                activity.finish();
        }
    }
}
