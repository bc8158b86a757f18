/*
 * Shows one channel customer, identified by a merchant id taken from the launching intent, and
 * lets the user change that customer's access through a bottom-sheet form. Loading, toggling and
 * form submission each go through runInBackground with three objects: the work to run, a binder
 * for its result and an error handler. The `detail` field holds the last loaded customer, and both
 * submit and showEditDialog do nothing while it is null. `busy2` and `dialog` stop a second
 * mutation or a second sheet from starting while one is in progress. While the screen is resumed,
 * a delayed refresh task is posted to a main-thread handler, and it is removed on pause.
 */
package com.obtaza.ailive;

import app.util.EnumOrdinals;
import app.live.ActivityHelper;


import app.live.ApiException4;
import app.live.AccountInfo2;
import app.live.BaseAssistantActivity;
import app.live.CancelableDialog;
import app.live.ChannelDetailClickListener;
import app.live.CustomerActionClickListener;
import app.live.CustomerDetail;
import app.live.CustomerDetailTask;
import app.live.DelayedTask;
import app.live.DismissClearer;
import app.live.DispatchTask;
import app.live.DistributorInfo;
import app.live.EditorActionHandler;
import app.live.GoLiveStartController;
import app.live.InsetsUtils;
import app.live.LiveHelpers;
import app.live.RetentionSettings;
import app.live.RunOnChangeWatcher;
import app.live.SettingRow;
import app.live.SubscriptionStatus;
import app.live.ToggleCallback;
import app.live.UsageLimit;
import app.live.ViewUtils;


import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Instant;

import org.json.JSONObject;

public final class ChannelCustomerDetailActivity extends BaseAssistantActivity {
    public View rootView;
    /**
     * Never null after onCreate: a missing extra becomes the empty string, and any other value is
     * trimmed.
     */
    public String merchantId = "";
    public CustomerDetail detail;
    /**
     * Set while a toggle or sheet submission is in flight. submit and showEditDialog both return
     * early while it is true.
     */
    public boolean busy2;
    /**
     * The edit sheet that is open now. showEditDialog refuses to open another one while this is
     * non-null.
     */
    public CancelableDialog dialog;
    public final DistributorInfo info = new DistributorInfo();
    public static int DEFAULT_MODE;
    public static int DEFAULT_VALUE;
    public static int REQUEST_CODE;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 20 seconds after each onResume and removed in onPause.
     */
    public final DelayedTask refreshTask = new DelayedTask(1, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_customer_detail);
        InsetsUtils.applyTopInset(this, R.id.channel_customer_detail_root);
        rootView = findViewById(R.id.channel_customer_detail_root);

        String mid = getIntent().getStringExtra("com.obtaza.ailive.extra.CHANNEL_MERCHANT_ID");
        merchantId = mid == null ? "" : mid.trim();

        // Every button gets the same listener class, each with its own index from 0 to 7, so the
        // index is what tells the clicks apart.
        findViewById(R.id.detail_back).setOnClickListener(new ChannelDetailClickListener(this, 0));
        View refreshView = findViewById(R.id.detail_refresh);
        refreshView.setOnClickListener(new ChannelDetailClickListener(this, 1));

        View enableBtn = findViewById(R.id.detail_enable);
        enableBtn.setOnClickListener(new ChannelDetailClickListener(this, 2));
        View pauseBtn = findViewById(R.id.detail_pause);
        pauseBtn.setOnClickListener(new ChannelDetailClickListener(this, 3));
        View renewBtn = findViewById(R.id.detail_renew);
        renewBtn.setOnClickListener(new ChannelDetailClickListener(this, 4));
        View resetBtn = findViewById(R.id.detail_reset);
        resetBtn.setOnClickListener(new ChannelDetailClickListener(this, 5));
        View topupDaysBtn = findViewById(R.id.detail_topup_days);
        topupDaysBtn.setOnClickListener(new ChannelDetailClickListener(this, 6));
        View topupHoursBtn = findViewById(R.id.detail_topup_hours);
        topupHoursBtn.setOnClickListener(new ChannelDetailClickListener(this, 7));
    }

    @Override
    public final void onResume() {
        super.onResume();
        refresh();
        // Periodic refresh while the screen is visible.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 20000L);
    }

    @Override
    public final void onPause() {
        // Removed before super.onPause so that no scheduled refresh fires after the screen leaves
        // the foreground.
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    public final void refresh() {
        // Three callbacks share one class and differ only by index: 7 is the work, 8 binds the
        // result and 0 handles failure.
        CustomerDetailTask task = new CustomerDetailTask(this, 7);
        CustomerDetailTask bindFn = new CustomerDetailTask(this, 8);
        CustomerDetailTask errFn = new CustomerDetailTask(this, 0);
        runInBackground(task, bindFn, errFn, true);
    }

    public final void submit(boolean enable) {
        // Works on a snapshot of `detail`, so a refresh that replaces the field mid-request does
        // not change which customer is toggled.
        CustomerDetail current = detail;
        if (current == null || busy2) return;
        // Set before the background call starts, so a second tap during the request returns at the
        // check above.
        busy2 = true;
        ToggleCallback task = new ToggleCallback(current, enable);
        ToggleCallback bindFn = new ToggleCallback(this, enable);
        CustomerDetailTask errFn = new CustomerDetailTask(this, 1);
        runInBackground(task, bindFn, errFn, true);
    }

    public final void showEditDialog(int action) {
        CustomerDetail current = detail;
        if (current == null) return;
        String status = current.state;
        if (busy2 || dialog != null) return;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_channel_issue_codes, null, false);
        Instant.now();
        Context ctx = view.getContext();
        TextView title = view.findViewById(R.id.issue_codes_title);
        TextView message = view.findViewById(R.id.issue_codes_message);
        TextView startButton = view.findViewById(R.id.issue_codes_start);
        View normalGroup = view.findViewById(R.id.issue_codes_normal_group);
        View extendGroup = view.findViewById(R.id.issue_codes_extend_group);
        GoLiveStartController dur = new GoLiveStartController(view);
        TextView seatText = (EditText) dur.slot;

        // Action 4 selects extend mode, which shows the extend input group instead of the normal
        // one and uses a smaller top margin for the usage row.
        boolean extendMode = action == 4;
        normalGroup.setVisibility(extendMode ? View.GONE : View.VISIBLE);
        extendGroup.setVisibility(extendMode ? View.VISIBLE : View.GONE);

        View usageRoot = view.findViewById(2131362248);
        LinearLayout.LayoutParams usageParams = (LinearLayout.LayoutParams) usageRoot.getLayoutParams();
        usageParams.topMargin = ctx.getResources().getDimensionPixelSize(
                extendMode ? R.dimen.tool_card_gap : R.dimen.live_confirm_section_spacing
        );
        usageRoot.setLayoutParams(usageParams);

        // The action is mapped to a kind: 1 builds the activation sheet, 2 builds the quota edit
        // sheet, and anything else builds the reset sheet with no duration prefill.
        int kind = EnumOrdinals.ordinal(action);
        long[] opts = GoLiveStartController.periodDays;
        if (kind == 1) {
            title.setText(ctx.getString(R.string.channel_code_activate_title, ViewUtils.getDisplayName(ctx, current)));
            message.setText(R.string.channel_code_activate_message);
            dur.setStatusLabels(R.string.channel_code_available, R.string.channel_code_trial_ready, 2131886367);
            startButton.setText(R.string.channel_customer_quota_action_issue);
            // Prefills the field with the first entry of periodDays, then refreshes the duration
            // selection so it matches that value.
            seatText.setText(String.valueOf(opts[0]));
            dur.updateDurationSelection();
        } else if (kind == 2) {
            title.setText(R.string.channel_customer_edit_quota);
            String explannation;
            // Explanation order: an "expired" state uses the expired text, and
            // "pending_first_login" uses the new text. Otherwise, a missing expiry with pending
            // days set also uses the new text. Anything else shows the formatted expiry, or the
            // expired text when formatting returns null.
            if ("expired".equals(status)) {
                explannation = ctx.getString(R.string.channel_customer_edit_explanation_expired);
            } else if ("pending_first_login".equals(status)) {
                explannation = ctx.getString(R.string.channel_customer_edit_explanation_new);
            } else {
                String exp = current.accessExpiresAt;
                if (exp == null && current.accessPendingDays != null) {
                    explannation = ctx.getString(R.string.channel_customer_edit_explanation_new);
                } else {
                    String expStr = SubscriptionStatus.formatDateTime(exp);
                    explannation = expStr == null ? ctx.getString(R.string.channel_customer_edit_explanation_expired) : ctx.getString(R.string.channel_customer_edit_explanation_existing, expStr);
                }
            }
            message.setText(explannation);
            dur.setStatusLabels(R.string.channel_customer_available, R.string.channel_customer_exists, R.string.channel_customer_usage);
            startButton.setText(R.string.channel_customer_extend);
            seatText.setText(String.valueOf(opts[0]));
            dur.updateDurationSelection();
        } else {
            title.setText(R.string.channel_customer_reset_title);
            message.setText(R.string.channel_customer_reset_message);
            startButton.setText(R.string.channel_customer_reset);
        }

        // A fresh controller over the same view is used to bind inputs after the text setup above.
        dur = new GoLiveStartController(view);
        EditText codeInput = view.findViewById(2131362362);
        // The same checker is bound to the duration inputs, the code field's text changes and the
        // initial run below.
        DispatchTask checker = new DispatchTask(view, action, current, 9);

        dur.bindInputs(checker);
        ActivityHelper.bindFocusTarget(view, 2131362361, 2131362362);
        RunOnChangeWatcher codeFn = new RunOnChangeWatcher(1, checker);
        codeInput.addTextChangedListener(codeFn);
        codeInput.setOnEditorActionListener(new EditorActionHandler(1));

        // Runs the checker once before the sheet appears, so the prefilled values are evaluated
        // without waiting for the user to edit a field.
        checker.run();
        CancelableDialog ordDialog = ViewUtils.createBottomSheet(this, view);
        ordDialog.setCancelable(true);
        ViewUtils.wrapWindowCallback(ordDialog.getWindow());
        startButton.setOnClickListener(new CustomerActionClickListener(this, action, ordDialog, view, current));

        // Assigned before show(), so a repeat call made while the sheet is open returns at the
        // guard above.
        dialog = ordDialog;
        ordDialog.setOnDismissListener(new DismissClearer(this, ordDialog, 2));
        ordDialog.show();
    }

    /**
     * Builds a cancelable dialog around the given view. The window background is made transparent
     * only when a window exists.
     */
    public final AlertDialog createDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    /**
     * While loading, the sheet cannot be cancelled, and the button is disabled with its label
     * saved in its tag. For example, a button reading "Extend" keeps "Extend" in its tag and shows
     * the pending text. On false, the saved label is restored and the button re-enabled only if
     * the tag holds a CharSequence.
     */
    public final void setSubmitting(boolean loading, CancelableDialog dialog, View view) {
        busy2 = loading;
        dialog.setCancelable(!loading);
        TextView button = view.findViewById(R.id.issue_codes_start);
        if (loading) {
            button.setEnabled(false);
            button.setTag(button.getText());
            button.setText(R.string.channel_customer_mutation_pending);
        } else if (button.getTag() instanceof CharSequence) {
            button.setText((CharSequence) button.getTag());
            button.setEnabled(true);
        }
    }

    /**
     * In extend mode (action 4), startMs is 0 and endMs comes from the single code field.
     * Otherwise both values are parsed from two separate inputs. The account fields and `now` are
     * copied unchanged into the form.
     */
    public static RetentionSettings buildFormData(View view, int action, AccountInfo2 account, Instant now) {
        RetentionSettings form = new RetentionSettings();
        if (action == 4) {
            form.startMs = 0L;
            form.endMs = LiveHelpers.parseSecondsInput(((TextView) view.findViewById(2131362362)).getText());
        } else {
            EditText usageView = view.findViewById(2131362347);
            EditText inputView = view.findViewById(2131362352);
            form.startMs = LiveHelpers.parseSecondsInput(usageView.getText());
            form.endMs = LiveHelpers.parseSecondsInput(inputView.getText());
        }
        form.firstName = account.accessExpiresAt;
        form.secondName = account.state;
        form.count = account.accessPendingDays;
        form.updatedAt = now;
        return form;
    }

    public static void applyQuotaResult(View view, ApiException4 err, String fallback) {
        // For a 409 with the insufficient-quota code, the current session limit is replaced with
        // the remaining seats and seconds. It is set to null when either key is missing from the
        // details.
        if (err.status == 409 && "DISTRIBUTOR_QUOTA_INSUFFICIENT".equals(err.code)) {
            JSONObject usageData = err.details;
            LiveHelpers.setCurrentSession(usageData != null && usageData.has("remainingSeats") && usageData.has("remainingLiveSeconds")
                    ? new UsageLimit(usageData.optLong("remainingSeats", 0L), usageData.optLong("remainingLiveSeconds", 0L))
                    : null);
        }

        // The notice row and the action button both follow isNetworkError, so the button stays
        // enabled only for network failures.
        boolean enabled = err.isNetworkError();
        SettingRow notice = new SettingRow(enabled, true, false, fallback, null, null, null, false);
        ViewUtils.bindSettingRow(view.findViewById(2131362248), notice);

        // The action button id differs between the screens sharing this layout logic.
        View action = view.findViewById(R.id.issue_codes_start);
        // Tried in order: the start button, then the stop button, then the third id. The first one
        // found is the one that gets enabled or disabled.
        if (action == null) action = view.findViewById(R.id.issue_codes_stop);
        if (action == null) action = view.findViewById(2131362483);
        if (action != null) action.setEnabled(enabled);
    }
}
