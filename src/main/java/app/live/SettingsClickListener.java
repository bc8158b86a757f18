/*
 * Dispatches the profile screen's clicks by mode. Some modes open other activities, one refreshes
 * the plan, and the rest build bottom-sheet forms or a contact dialog. Each dialog-building mode
 * stores its dialog in a fragment field, hands its views to a click listener and attaches a
 * DialogDismissListener2 with its own mode number. For modes 5, 6 and 7, that field must be null
 * before a new dialog is built. The account forms need a non-empty session token, and modes 5 and
 * 7 also need a ready merchant; otherwise the same toast is shown.
 */
package app.live;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.ChannelAdminActivity;
import com.obtaza.ailive.DeregisterActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.StatsReportActivity;

public final class SettingsClickListener implements View.OnClickListener {
    public final int mode;
    public final ProfileFragment screen;

    /**
     * mode is the last argument. Values outside 0 to 7 reach the default branch, which opens
     * ChannelAdminActivity.
     */
    public SettingsClickListener(ProfileFragment profileFragment, int i) {
        this.mode = i;
        this.screen = profileFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                if (this.screen.getActivity() != null) {
                    // The extra keyed BACKEND_URL carries userId. Nothing happens when getActivity() returns
                    // null.
                    this.screen.startActivity(new Intent(this.screen.requireContext(), DeregisterActivity.class).putExtra("com.obtaza.ailive.extra.BACKEND_URL", this.screen.userId));
                    return;
                }
                return;
            case 1:
                // No sheet is built while isRedeeming is set. An empty token shows a toast instead
                // of the sheet.
                if (!this.screen.isRedeeming) {
                    if (this.screen.sessionStore.getToken().isEmpty()) {
                        this.screen.showToast(this.screen.getString(2131887762));
                        return;
                    }
                    // The form is inflated without a parent, and the bottom sheet created below
                    // becomes its container.
                    view = LayoutInflater.from(this.screen.requireContext()).inflate(2131558478, null, false);
                    final EditText materialEditText = (EditText) view.findViewById(2131362151);
                    final EditText materialEditText2 = (EditText) view.findViewById(2131362154);
                    final EditText materialEditText3 = (EditText) view.findViewById(2131362148);
                    this.screen.actionLabel = (TextView) view.findViewById(2131362160);
                    ActivityHelper.bindFocusTarget(view, 2131362152, 2131362151);
                    ActivityHelper.bindFocusTarget(view, 2131362155, 2131362154);
                    ActivityHelper.bindFocusTarget(view, 2131362149, 2131362148);
                    View findViewById = view.findViewById(2131362157);
                    ViewUtils.tagEditTextOwner(findViewById, materialEditText);
                    ViewUtils.tagEditTextOwner(findViewById, materialEditText2);
                    ViewUtils.tagEditTextOwner(findViewById, materialEditText3);
                    // Only the third field gets an editor-action handler, using mode 4.
                    materialEditText3.setOnEditorActionListener(new EditorActionHandler(4));
                    final CancelableDialog createBottomSheet = ViewUtils.createBottomSheet(this.screen.requireContext(), view);
                    createBottomSheet.setCancelable(true);
                    // The action label is kept on the fragment as actionLabel, and its listener
                    // receives the three fields and the sheet so it works with both inputs and
                    // dialog.
                    this.screen.actionLabel.setOnClickListener(new PasswordChangeClickListener(this.screen, materialEditText, materialEditText2, materialEditText3, createBottomSheet));
                    this.screen.upgradeDialog = createBottomSheet;
                    createBottomSheet.setOnDismissListener(new DialogDismissListener2(this.screen, createBottomSheet, 0));
                    createBottomSheet.show();
                    return;
                }
                return;
            case 2:
                this.screen.refreshPlan();
                return;
            case 3:
                Intent statsIntent = new Intent(this.screen.requireContext(), StatsReportActivity.class);
                statsIntent.putExtra("com.obtaza.ailive.extra.STATS_RANGE", "today");
                this.screen.startActivity(statsIntent);
                return;
            case 4:
                // With no session store, the merchant id falls back to an empty string. The saved
                // platform is read from live_platform_defaults under "platform_" plus the
                // normalized id, defaulting to an empty string, and converted by Platform.fromCode
                // before IgnoreListActivity is opened with it, null and the user id.
                String merchantId = this.screen.sessionStore == null ? "" : (String) this.screen.sessionStore.getMerchant().method;
                this.screen.startActivity(IgnoreListActivity.createIntent(this.screen.requireContext(), Platform.fromCode(this.screen.requireContext().getApplicationContext().getSharedPreferences("live_platform_defaults", 0).getString("platform_" + PreferenceStore.normalize(merchantId), "")), null, this.screen.userId));
                return;
            case 5:
                // The click is ignored while isSubmitting is set or a deleteDialog is still
                // recorded, so this sheet is never stacked on itself.
                if (!this.screen.isSubmitting && this.screen.deleteDialog == null) {
                    final RequestBuilder platform = this.screen.sessionStore.getMerchant();
                    // Both a non-empty token and a ready merchant are required. If either is
                    // missing, the toast at the end of this case is shown instead.
                    if (!this.screen.sessionStore.getToken().isEmpty()) {
                        if (platform.isReady()) {
                            view = LayoutInflater.from(this.screen.requireContext()).inflate(2131558490, null, false);
                            final EditText materialEditText4 = (EditText) view.findViewById(2131363590);
                            final String str = (String) platform.url;
                            // An empty masked username falls back to a string resource. The
                            // result, held in str2, is formatted into the label text.
                            String maskPhone = ViewUtils.maskPhone(this.screen.sessionStore.getUsername());
                            if (maskPhone.isEmpty()) {
                                maskPhone = this.screen.getString(2131888184);
                            }
                            final String str2 = maskPhone;
                            // maskPhone is reused to hold the prefill: the merchant's url, or an
                            // empty string when it is null, with the cursor then placed at its
                            // end.
                            maskPhone = str == null ? "" : str;
                            materialEditText4.setText(maskPhone);
                            materialEditText4.setSelection(materialEditText4.getText().length());
                            ((TextView) view.findViewById(2131363595)).setText(view.getContext().getString(2131886127, new Object[]{str2}));
                            ActivityHelper.bindFocusTarget(view, 2131363589, 2131363590);
                            ViewUtils.tagEditTextOwner(view.findViewById(2131363595), materialEditText4);
                            materialEditText4.setOnEditorActionListener(new EditorActionHandler(6));
                            this.screen.submitButton = (TextView) view.findViewById(2131363593);
                            final CancelableDialog createBottomSheet2 = ViewUtils.createBottomSheet(this.screen.requireContext(), view);
                            createBottomSheet2.setCancelable(true);
                            ViewUtils.wrapWindowCallback(createBottomSheet2.getWindow());
                            // The submit button's DialogClickListener (mode 3) receives the field,
                            // the merchant and the sheet. The sheet is then recorded as
                            // deleteDialog with dismiss listener mode 4.
                            this.screen.submitButton.setOnClickListener(new DialogClickListener(this.screen, materialEditText4, platform, createBottomSheet2, 3));
                            this.screen.deleteDialog = createBottomSheet2;
                            createBottomSheet2.setOnDismissListener(new DialogDismissListener2(this.screen, createBottomSheet2, 4));
                            createBottomSheet2.show();
                            return;
                        }
                    }
                    this.screen.showToast(this.screen.getString(2131887762));
                    return;
                }
                return;
            case 6:
                // A contact dialog is attempted only when ContactQrCache has an entry for this
                // user and no logoutDialog is recorded. A null result leaves logoutDialog unset,
                // and no show call is made here.
                DistributorInfo findEntry = ContactQrCache.findEntry(this.screen.userId);
                if (findEntry != null && this.screen.logoutDialog == null) {
                    CancelableDialog contactDialog = ContactQrCache.showContactDialog(this.screen.requireActivity(), this.screen.userId, findEntry, null);
                    if (contactDialog != null) {
                        this.screen.logoutDialog = contactDialog;
                        contactDialog.setOnDismissListener(new DialogDismissListener2(this.screen, contactDialog, 1));
                        return;
                    }
                    return;
                }
                return;
            case 7:
                // The guard has the same shape as mode 5, using cancelInProgress and resetDialog,
                // but the token and merchant checks are combined into one condition that leads to
                // the toast.
                if (!this.screen.cancelInProgress && this.screen.resetDialog == null) {
                    final RequestBuilder platform2 = this.screen.sessionStore.getMerchant();
                    if (!this.screen.sessionStore.getToken().isEmpty() && platform2.isReady()) {
                        view = LayoutInflater.from(this.screen.requireContext()).inflate(2131558489, null, false);
                        final EditText materialEditText5 = (EditText) view.findViewById(2131363542);
                        final EditText materialEditText6 = (EditText) view.findViewById(2131363542);
                        materialEditText6.addTextChangedListener(new PasswordFormatWatcher(view, materialEditText6));
                        // Empty text gets the default typeface in normal style; any text switches
                        // the field to bold monospace.
                        if (materialEditText6.getText() == null || materialEditText6.getText().length() == 0) {
                            materialEditText6.setTypeface(Typeface.DEFAULT, 0);
                        } else {
                            materialEditText6.setTypeface(Typeface.MONOSPACE, 1);
                        }
                        ActivityHelper.bindFocusTarget(view, 2131363541, 2131363542);
                        ViewUtils.tagEditTextOwner(view.findViewById(2131363552), materialEditText5);
                        materialEditText5.setOnEditorActionListener(new EditorActionHandler(5));
                        View confirmButton = (TextView) view.findViewById(2131363549);
                        final CancelableDialog createBottomSheet3 = ViewUtils.createBottomSheet(this.screen.requireContext(), view);
                        createBottomSheet3.setCancelable(true);
                        ViewUtils.wrapWindowCallback(createBottomSheet3.getWindow());
                        // The confirm button gets the PasswordChangeClickListener form that takes
                        // the whole view, the sheet, the field and the merchant. The sheet is
                        // recorded as resetDialog with dismiss listener mode 3.
                        confirmButton.setOnClickListener(new PasswordChangeClickListener(this.screen, view, createBottomSheet3, materialEditText5, platform2));
                        this.screen.resetDialog = createBottomSheet3;
                        createBottomSheet3.setOnDismissListener(new DialogDismissListener2(this.screen, createBottomSheet3, 3));
                        createBottomSheet3.show();
                        return;
                    } else {
                        this.screen.showToast(this.screen.getString(2131887762));
                        return;
                    }
                }
                return;
            default:
                if (this.screen.getActivity() != null) {
                    // Opens ChannelAdminActivity with userId under the same extra key as mode 0,
                    // again only while the fragment is attached to an activity.
                    this.screen.startActivity(new Intent(this.screen.requireContext(), ChannelAdminActivity.class).putExtra("com.obtaza.ailive.extra.BACKEND_URL", this.screen.userId));
                    return;
                }
                return;
        }
    }
}
