/*
 * Turns a click into an action on an AiScriptActivity, the action chosen by the kind fixed at
 * construction, so one class serves several buttons. Kinds 0 and 1 forward to exit confirmation
 * and refresh, kind 2 acts on the state tracker's current status, kind 3 runs a task only at state
 * 5, kind 4 puts the last title back in the prompt, and any other kind finishes the activity. For
 * status 4, kind 2 builds a bottom sheet whose text watcher, updater and send button share flags
 * and the input field, then stores it in the activity's infoDialog.
 */
package app.live;

import app.util.EnumOrdinals;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.AiScriptActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Values 0 to 4 pick a branch in onClick; anything else, negative included, finishes the
     * activity.
     */
    public final int kind;
    public final AiScriptActivity activity;

    public ActionClickListener(AiScriptActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AiScriptActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.onConfirmExit();
                return;
            case 1:
                activity.refreshState();
                return;
            case 2: {
                RecoveryTracker state = activity.state;
                // Status is compared by ordinal: 2 submits, 4 asks for the name of a slot made from
                // the script, 5 starts after confirmation.
                int status = EnumOrdinals.ordinal(state.currentState());
                if (status == 2) {
                    activity.onActionClicked(false);
                } else if (status == 4) {
                    Entitlement info = state.attempt;
                    if (!activity.busy && info != null) {
                        RequestBuilder unlock = info.request;
                        // Needs the generation's id, and no dialog already held, so only one
                        // dialog opens.
                        if (unlock != null && unlock.hasMethod() && activity.infoDialog == null) {
                            ViewUtils.hideKeyboardForActivity(activity);
                            // The request's method value is cast to String and handed to the send
                            // listener as the expected value.
                            String expected = (String) unlock.method;
                            View dialogView = LayoutInflater.from(activity).inflate(2131558605, null, false);
                            EditText input = (EditText) dialogView.findViewById(2131361918);
                            // One-element arrays act as shared mutable flags, so the updater, the
                            // reset task and the send listener all see each other's changes.
                            boolean[] touched = {false};
                            boolean[] submitting = {false};
                            CancelableDialog dialog = ViewUtils.createBottomSheet(activity, dialogView);
                            DeferredTask updater = new DeferredTask(dialogView, touched, input, submitting, dialog);
                            input.addTextChangedListener(new RunOnChangeWatcher(0, new AiScriptResetTask(touched, updater, 0)));
                            input.setOnEditorActionListener(new EditorActionHandler(0));
                            // Run once directly so its work happens before any text change
                            // triggers it through the watcher.
                            updater.run();
                            ViewUtils.wrapWindowCallback(dialog.getWindow());
                            dialogView.findViewById(2131361923)
                                    .setOnClickListener(new AiScriptSendClickListener(activity, input, submitting, updater, expected, dialog, touched));
                            // Stored before show, so a repeat click while the sheet is up fails
                            // the infoDialog check.
                            activity.infoDialog = dialog;
                            dialog.setOnDismissListener(new AiScriptDismissListener(activity, dialog, 1));
                            dialog.show();
                        }
                    }
                } else if (status == 5) {
                    String text = state.currentTitle();
                    long seconds;
                    // Unlimited entitlements pass 0 seconds; otherwise maxSeconds is used, or 3600
                    // when there is no entitlement, e.g. a null attempt gives 3600.
                    if (state.attempt != null && state.attempt.unlimited) {
                        seconds = 0L;
                    } else {
                        Entitlement info = state.attempt;
                        seconds = info == null ? 3600L : info.maxSeconds;
                    }
                    activity.submitThen(true, new BackgroundTask(activity, text, seconds));
                }
                return;
            }
            case 3:
                // Does nothing unless the state value is 5; the keyboard is hidden before
                // submitThen runs.
                if (activity.state.currentState() == 5) {
                    ViewUtils.hideKeyboardForActivity(activity);
                    activity.submitThen(false, new AiScriptActivityTask(activity, 1));
                }
                return;
            case 4:
                if (!activity.busy) {
                    TextView textView = activity.promptInput;
                    RecoveryTracker state = activity.state;
                    // Reveal puts the last title back into the prompt, waiting for a new start.
                    state.awaitingStart = true;
                    textView.setText(state.currentTitle());
                    // Both flags are set before renderState so the redraw reflects them.
                    activity.promptFilled = true;
                    activity.renderState();
                }
                return;
            default:
                activity.finishing = true;
                activity.finish();
                return;
        }
    }
}
