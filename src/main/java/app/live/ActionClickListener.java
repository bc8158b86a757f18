package app.live;

import app.util.EnumOrdinals;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.AiScriptActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final AiScriptActivity activity;

    public ActionClickListener(AiScriptActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AiScriptActivity activity = this.activity;
        // Kinds 0 to 4 map to start, reload, primary action, cancel and reveal; any other kind
        // closes the activity.
        switch (this.kind) {
            case 0:
                activity.confirmStart();
                return;
            case 1:
                activity.reloadScript();
                return;
            case 2: {
                ScriptState state = activity.scriptState;
                // Status is compared by ordinal: 2 submits, 4 asks for an unlock code, 5 starts
                // after confirmation.
                int status = EnumOrdinals.ordinal(state.getStatus());
                if (status == 2) {
                    activity.submit(false);
                } else if (status == 4) {
                    ScriptInfo info = state.info;
                    if (!activity.busy && info != null) {
                        RequestBuilder unlock = info.payload;
                        // Needs a present unlock value, and no dialog already held, so only one
                        // unlock dialog opens.
                        if (unlock != null && unlock.hasValue() && activity.unlockDialog == null) {
                            DialogUtils.hideKeyboard(activity);
                            String expected = (String) unlock.value;
                            View dialogView = LayoutInflater.from(activity).inflate(2131558605, null, false);
                            EditText input = (EditText) dialogView.findViewById(2131361918);
                            // One-element arrays give the listeners flags they can all change.
                            boolean[] touched = {false};
                            boolean[] submitting = {false};
                            CancelableDialog dialog = DialogUtils.createDialog(activity, dialogView);
                            UnlockFormUpdater updater = new UnlockFormUpdater(dialogView, touched, input, submitting, dialog);
                            input.addTextChangedListener(new SimpleTextWatcher(0, new AiScriptResetTask(touched, updater, 0)));
                            input.setOnEditorActionListener(new EditorActionHandler(0));
                            // Runs once so the form state is set before any typing.
                            updater.run();
                            DialogUtils.styleWindow(dialog.getWindow());
                            dialogView.findViewById(2131361923)
                                    .setOnClickListener(new UnlockSubmitListener(activity, input, submitting, updater, expected, dialog, touched));
                            // Stored before show so the next click sees it.
                            activity.unlockDialog = dialog;
                            dialog.setOnDismissListener(new DismissHandler(activity, dialog, 1));
                            dialog.show();
                        }
                    }
                } else if (status == 5) {
                    String text = state.getText();
                    long seconds;
                    if (state.isPermanent()) {
                        // Permanent scripts pass 0 seconds; without info the duration falls back
                        // to 3600 seconds.
                        seconds = 0L;
                    } else {
                        ScriptInfo info = state.info;
                        seconds = info == null ? 3600L : info.durationSeconds;
                    }
                    activity.runWithConfirm(true, new ScriptStartTask(activity, text, seconds));
                }
                return;
            }
            case 3:
                // Cancel is offered only while the status is 5.
                if (activity.scriptState.getStatus() == 5) {
                    DialogUtils.hideKeyboard(activity);
                    activity.runWithConfirm(false, new ScriptCancelTask(activity, 1));
                }
                return;
            case 4:
                if (!activity.busy) {
                    TextView textView = activity.scriptText;
                    ScriptState state = activity.scriptState;
                    // Reveal sets both the state and the activity flag and leaves editing mode.
                    state.revealed = true;
                    textView.setText(state.getText());
                    activity.textRevealed = true;
                    activity.editing = false;
                    activity.updateViews();
                }
                return;
            default:
                // closing is set before finish.
                activity.closing = true;
                activity.finish();
                return;
        }
    }
}
