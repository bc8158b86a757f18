/*
 * One click handler shared by several dialogs and lists, dispatched on `kind`; `owner`, `view`,
 * `args` and `extra` are stored untyped and cast per branch. Kinds 0 and 4 dismiss a dialog and
 * hand over to a follow-up: a reset confirmation, or the fragment's voice submission. Kind 1
 * expands a row list into a `ViewGroup`. Kinds 2, 3 and the default read input or a selection and,
 * only when the owner is idle, start background work on its executor.
 */
package app.live;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

import androidx.appcompat.app.AlertDialog;
import app.livecollector.CollectorHandler;
import app.sheet.TaskRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public final class DialogClickListener
implements View.OnClickListener {
    /**
     * 0 is the broadcast reset prompt, 1 the highlight rows, 2 the ignore list import, 3 the
     * profile name, 4 the voice slot submit, and any other value the voice selection.
     */
    public final int kind;

    public final Object owner;

    /**
     * Typed as `KeyEvent.Callback` so one field can hold either an `AlertDialog` or a
     * `View`/`EditText`, since both implement that interface.
     */
    public final KeyEvent.Callback view;

    public final Object args;

    public final Object extra;

    public DialogClickListener(Object object, KeyEvent.Callback callback, Object object2, Object object3, int n) {
        this.kind = n;
        this.owner = object;
        this.view = callback;
        this.args = object2;
        this.extra = object3;
    }

    @Override
    public final void onClick(View clickedView) {
        String message = null;
        String name = "";
        Object extra = this.extra;
        Object args = this.args;
        KeyEvent.Callback view = this.view;
        Object owner = this.owner;
        switch (this.kind) {
            case 0: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) owner;
                AlertDialog dialog = (AlertDialog) view;
                Notice notice = (Notice) args;
                String tag = (String) extra;
                int mode = BroadcastConfigActivity.DEFAULT_MODE;
                // The first dialog is dismissed before the confirmation is shown. The positive
                // button passes `notice` and `tag` to `ResetClickListener`; the negative button
                // just closes.
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(2131887540);
                builder.setMessage(2131887539);
                builder.setPositiveButton(2131887538, new ResetClickListener(activity, notice, tag));
                builder.setNegativeButton(2131887537, null);
                builder.create().show();
                return;
            }
            case 1: {
                ViewGroup group = (ViewGroup) owner;
                View row = (View) view;
                List list = (List) args;
                String highlight = (String) extra;
                // The clicked row is removed, and rows are appended for every entry from index 5
                // on. A list of 8 adds entries 5, 6 and 7; a list of 5 or fewer adds nothing.
                group.removeView(row);
                for (int index = 5; index < list.size(); index++) {
                    LiveHelpers.addHighlightRow(group, (String) list.get(index), highlight);
                }
                return;
            }
            case 2: {
                IgnoreListActivity activity = (IgnoreListActivity) owner;
                EditText text = (EditText) view;
                Platform platform = (Platform) args;
                CancelableDialog dialog = (CancelableDialog) extra;
                int filter = IgnoreListActivity.DEFAULT_FILTER;
                // Lines are de-duplicated by `parseUniqueLines`, and each becomes an
                // `ImportParams` with an empty second value and the source "manual".
                ArrayList lines = LiveHelpers.parseUniqueLines(text.getText());
                if (!lines.isEmpty() && activity.fetcher != null) {
                    ArrayList params = new ArrayList<>();
                    int size = lines.size();
                    int index = 0;
                    while (index < size) {
                        Object line = lines.get(index);
                        index++;
                        params.add(new ImportParams((String) line, "", "manual"));
                    }
                    TaskRunnable onDone = new TaskRunnable(13, dialog);
                    // `busy` is checked and set on the main thread before the task is queued, so a
                    // second click while the import is pending does nothing.
                    if (!activity.busy && activity.fetcher != null) {
                        activity.busy = true;
                        ActionRunnable2 task = new ActionRunnable2(activity, platform, params, onDone, false, 1);
                        try {
                            activity.executor.execute(task);
                        } catch (RejectedExecutionException rejectedExecutionException) {
                            // executor already shut down
                        }
                    }
                }
                return;
            }
            case 3: {
                ProfileFragment fragment = (ProfileFragment) owner;
                EditText text = (EditText) view;
                RequestBuilder request = (RequestBuilder) args;
                CancelableDialog dialog = (CancelableDialog) extra;
                // `getText` may be null; `name` then stays "" and triggers the empty message.
                if (text.getText() != null) {
                    name = text.getText().toString().trim();
                }
                // The limit of 60 applies after trimming: 60 characters pass, and 61 show the
                // too-long toast.
                if (name.isEmpty()) {
                    message = fragment.getString(2131886119);
                } else if (name.length() > 60) {
                    message = fragment.getString(2131886129);
                }
                if (message != null) {
                    fragment.showToast(message);
                } else if (name.equals((String) request.url)) {
                    dialog.dismiss();
                } else {
                    String method = (String) request.method;
                    // Submission needs an executor, an API client and no submit already in flight.
                    // `setSubmitBusy` marks the dialog before `SessionTask` is queued with
                    // `request.method` and the new name.
                    if (fragment.executor != null && !fragment.isSubmitting && fragment.apiClient != null) {
                        fragment.setSubmitBusy(true, dialog);
                        fragment.executor.execute(new SessionTask(fragment, method, name, dialog));
                    }
                }
                return;
            }
            case 4: {
                VoiceSlotsFragment fragment = (VoiceSlotsFragment) owner;
                AlertDialog dialog = (AlertDialog) view;
                CloneVoice voice = (CloneVoice) args;
                String tag = (String) extra;
                // Dismisses first, then delegates to the fragment with the chosen voice and tag.
                dialog.dismiss();
                fragment.onSubmitVoice(voice, tag);
                return;
            }
            default: {
                VoiceSelectionActivity activity = (VoiceSelectionActivity) owner;
                AlertDialog dialog = (AlertDialog) view;
                CloneVoice voice = (CloneVoice) args;
                String tag = (String) extra;
                int mode = VoiceSelectionActivity.DEFAULT_MODE;
                dialog.dismiss();
                // The dialog is always dismissed, but the request starts only when the activity is
                // configured, an executor exists and input is not locked. `inputLocked` is set
                // before queueing, so repeated clicks are ignored.
                if (activity.isConfigured() && activity.executor != null && !activity.inputLocked) {
                    activity.inputLocked = true;
                    // The incremented `requestCounter` is passed to `BackgroundTask2` as its
                    // serial, together with `credentials.method` as the account id and the voice
                    // profile id.
                    int serial = ++activity.requestCounter;
                    activity.setBusy(true);
                    activity.showStatus(activity.getString(2131888302), false);
                    String accountId = (String) activity.credentials.method;
                    String voiceId = voice.voiceProfileId;
                    activity.executor.execute(new BackgroundTask2(activity, accountId, voiceId, serial, tag, 7));
                }
                return;
            }
        }
    }
}
