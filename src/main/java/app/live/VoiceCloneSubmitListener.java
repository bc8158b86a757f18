/*
 * Submits a voice clone request from the form: it checks the trimmed name, locks the form and
 * queues a BackgroundTask3 on the activity's executor. The task receives the name, the merchant's
 * selected method, the recorded audio bytes, the loading dialog and the views it touches. An empty
 * name only shows an error status. Once the name is valid, a request already in flight, missing
 * audio or a missing executor turn the click into a silent no-op.
 */
package app.live;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.VoiceCloneActivity;

public final class VoiceCloneSubmitListener implements View.OnClickListener {
    public final VoiceCloneActivity activity;
    public final EditText nameInput;
    public final TextView statusView;
    public final CancelableDialog cloneHelper;
    public final TextView firstButton;
    public final TextView secondButton;
    public VoiceCloneSubmitListener(VoiceCloneActivity voiceCloneActivity, EditText editText, TextView textView, CancelableDialog loadingDialog, TextView textView2, TextView textView3) {
        this.activity = voiceCloneActivity;
        this.nameInput = editText;
        this.statusView = textView;
        this.cloneHelper = loadingDialog;
        this.firstButton = textView2;
        this.secondButton = textView3;
    }

    @Override

    public final void onClick(View view) {
        EditText nameInput = this.nameInput;
        // A null Editable counts as an empty name, so the error path runs.
        String name = nameInput.getText() == null ? "" : nameInput.getText().toString().trim();
        TextView statusView = this.statusView;
        if (name.isEmpty()) {
            statusView.setText(2131888341);
            statusView.setVisibility(View.VISIBLE);
            return;
        }
        VoiceCloneActivity activity = this.activity;
        // Only one clone request at a time, and only once audio and an executor are available
        if (!activity.submitting && activity.audioFile != null && activity.executor != null) {
            // Setting submitting before queuing makes a second tap fail the guard while this
            // request runs.
            activity.setSubmitting(true);
            nameInput.setEnabled(false);
            TextView firstButton = this.firstButton;
            firstButton.setEnabled(false);
            TextView secondButton = this.secondButton;
            secondButton.setEnabled(false);
            statusView.setText(2131888344);
            statusView.setTextColor(activity.getColor(2131100593));
            statusView.setVisibility(View.VISIBLE);
            activity.showStatus(activity.getString(2131888344), false);
            byte[] audio = activity.audioFile;
            String selected = (String) activity.merchant.method;
            // The audio array is passed to the task by reference, not copied.
            activity.executor.execute(new BackgroundTask3(activity, name, selected, audio, this.cloneHelper, nameInput, firstButton, secondButton, statusView));
        }
    }
}
