/*
 * Click handler for two `ProfileFragment` dialogs, dispatched on `kind`; the constructor arguments
 * land in differently named fields for each kind. Kind 0 validates a password change from three
 * fields and calls `submitCode`. Kind 1 either closes its dialog or starts a `RequestTask` with
 * the trimmed text.
 */
package app.live;

import android.view.View;
import android.widget.EditText;

public final class PasswordChangeClickListener implements View.OnClickListener {
    public final int kind;

    public final ProfileFragment owner;

    /**
     * For kind 0, the new-password `EditText`; for kind 1, the dialog's content view, which is
     * searched for a view by id.
     */
    public final View passwordField;

    public final CancelableDialog dialog;

    /**
     * For kind 0, the current-password field; for kind 1, the text input whose trimmed value is
     * sent.
     */
    public final EditText nameField;

    /**
     * For kind 0, the repeat `EditText`; for kind 1, the `RequestBuilder` whose method is passed
     * to `RequestTask`.
     */
    public final Object confirmField;

    public PasswordChangeClickListener(ProfileFragment profileFragment, View view, CancelableDialog cancelableDialog, EditText editText, RequestBuilder requestBuilder) {
        this.kind = 1;
        this.owner = profileFragment;
        this.passwordField = view;
        this.dialog = cancelableDialog;
        this.nameField = editText;
        this.confirmField = requestBuilder;
    }

    public PasswordChangeClickListener(ProfileFragment profileFragment, EditText editText, EditText editText2, EditText editText3, CancelableDialog cancelableDialog) {
        this.kind = 0;
        this.owner = profileFragment;
        this.nameField = editText;
        this.passwordField = editText2;
        this.confirmField = editText3;
        this.dialog = cancelableDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                EditText newPasswordField = (EditText) this.passwordField;
                EditText repeatField = (EditText) this.confirmField;
                String currentPassword = this.nameField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                String repeated = repeatField.getText().toString();
                boolean empty = currentPassword.isEmpty();
                ProfileFragment owner = this.owner;
                String message;
                // Checks run in order and the first failure wins: any empty field, then a new
                // value shorter than 8, then a mismatch with the repeat, then equality with the
                // current value. For example, "abc" in both new fields fails on length before the
                // mismatch test. Values are not trimmed, so spaces count toward the 8.
                if (!empty && !newPassword.isEmpty() && !repeated.isEmpty()) {
                    if (newPassword.length() < 8) {
                        message = owner.getString(2131887749);
                    } else if (!newPassword.equals(repeated)) {
                        message = owner.getString(2131887741);
                    } else if (newPassword.equals(currentPassword)) {
                        message = owner.getString(2131887744);
                    } else {
                        message = null;
                    }
                } else {
                    message = owner.getString(2131887743);
                }
                if (message != null) {
                    owner.showToast(message);
                } else {
                    owner.submitCode(this.dialog, currentPassword, newPassword);
                }
                return;
            }
            default: {
                RequestBuilder request = (RequestBuilder) this.confirmField;
                View content = this.passwordField;
                int visibility = content.findViewById(2131363551).getVisibility();
                CancelableDialog dialog = this.dialog;
                // If the view found by id inside the content is VISIBLE (0), the click only
                // dismisses the dialog.
                if (visibility == 0) {
                    dialog.dismiss();
                } else {
                    EditText field = this.nameField;
                    String text = field.getText() == null ? "" : field.getText().toString().trim();
                    boolean empty = text.isEmpty();
                    ProfileFragment owner = this.owner;
                    if (empty) {
                        owner.showToast(owner.getString(2131886151));
                    } else {
                        ViewUtils.hideKeyboard(field);
                        String method = (String) request.method;
                        // Starts only with an executor and an API client and no cancel in
                        // progress. `setDialogBusy` is called before the task is queued with
                        // `request.method` and the trimmed text.
                        if (owner.executor != null && !owner.cancelInProgress && owner.apiClient != null) {
                            owner.setDialogBusy(true, dialog, content);
                            owner.executor.execute(new RequestTask(owner, method, text, dialog, content));
                        }
                    }
                }
                return;
            }
        }
    }
}
