/*
 * Runs a channel onboarding card where the user enters a phone number, a verification code and a
 * quota start and end. onCreate wires the card's views, prefills a preset duration and the example
 * line, attaches listeners, and ends with refreshState. refreshState compares the normalized phone
 * with savedPhone and passes the result to the static applyChannelState. That method rebuilds a
 * RetentionSettings from the inputs, asks ActivityHelper.checkPlan for a SettingRow, and restyles
 * the phone field, status line, duration row and apply button from it. setSubmitting and
 * applyChannelState both write the apply button's enabled state.
 */
package com.obtaza.ailive;

import app.live.BaseAssistantActivity;
import app.live.InsetsUtils;
import app.live.OnboardClickListener;
import app.live.OnboardRunnable;
import app.live.RunOnChangeWatcher;
import app.live.DistributorInfo;
import app.live.RetentionSettings;
import app.live.SettingRow;
import app.live.ViewUtils;
import app.live.GoLiveStartController;
import app.live.SpanHighlighter;
import app.live.UsageLimit;
import app.live.LiveHelpers;
import app.live.ActivityHelper;
import app.live.EditorActionHandler;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class ChannelOnboardActivity extends BaseAssistantActivity {
    public EditText verifyInput;
    public View rootView;
    public EditText phoneInput;
    public GoLiveStartController formController;
    public final DistributorInfo pendingRequest = new DistributorInfo();
    /**
     * Phone compared with the normalized input in refreshState; only an exact string match counts.
     */
    public String savedPhone = "";
    public String draftName = "";
    public String savedName = "";
    public boolean submitting;
    public String merchantId = "";
    public static int defaultValue;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_onboard);
        InsetsUtils.applyActivityInsets(this, R.id.channel_modal_card, R.id.channel_onboard_backdrop);
        rootView = findViewById(R.id.channel_modal_card);
        formController = new GoLiveStartController(rootView);
        phoneInput = (EditText) findViewById(R.id.channel_phone_input);
        verifyInput = (EditText) findViewById(R.id.channel_verify_input);
        // Prefill the preset value and the example line on the card.
        View card = rootView;
        Context context = card.getContext();
        // A second controller over the same card, separate from formController, used only to label
        // and prefill the preset slot.
        GoLiveStartController presetController = new GoLiveStartController(card);
        presetController.setStatusLabels(R.string.channel_preset_label, R.string.channel_preset_hint, R.string.channel_preset_unit);
        // The first entry of presetValues is written into the slot as text, and
        // updateDurationSelection runs after it so the selection reflects that text.
        long defaultValue = GoLiveStartController.presetValues[0];
        ((EditText) presetController.slot).setText(String.valueOf(defaultValue));
        presetController.updateDurationSelection();
        ((TextView) card.findViewById(R.id.channel_example_text))
                .setText(SpanHighlighter.boldSequences(context.getString(R.string.channel_example_format, "12345678"), "12345678"));
        // Runs before any listener is attached, so the hint reflects whatever text the phone field
        // holds at creation; with fewer than four digits it is the generic placeholder.
        updateVerifyHint(card);
        formController.bindInputs(new OnboardRunnable(this, 0));
        ActivityHelper.bindFocusTarget(rootView, R.id.channel_phone_field, R.id.channel_phone_input);
        ActivityHelper.bindFocusTarget(rootView, R.id.channel_verify_field, R.id.channel_verify_input);
        ViewUtils.tagEditTextOwner(findViewById(R.id.channel_quota_status), phoneInput);
        phoneInput.addTextChangedListener(new RunOnChangeWatcher(1, new OnboardRunnable(this, 1)));
        verifyInput.setOnEditorActionListener(new EditorActionHandler(3));
        findViewById(R.id.channel_modal_close).setOnClickListener(new OnboardClickListener(this, 0));
        findViewById(R.id.channel_form_apply).setOnClickListener(new OnboardClickListener(this, 1));
        findViewById(R.id.channel_quota_status).setOnClickListener(new OnboardClickListener(this, 2));
        findViewById(R.id.channel_form_cancel).setOnClickListener(new OnboardClickListener(this, 3));
        findViewById(R.id.channel_bottom_safe_gap).setOnClickListener(new OnboardClickListener(this, 4));
        // Called last so every view the state check reads (phone, quota start and end, status,
        // duration row, apply button) is found and the listeners are in place.
        refreshState();
    }

    // Re-evaluate the form against the saved phone and the current quota.
    public final void refreshState() {
        String currentPhone = LiveHelpers.normalizePhone(phoneInput.getText());
        // normalizePhone may yield null, which never matches; savedMatch then drives both the
        // field background and the status line.
        boolean savedMatch = currentPhone != null && currentPhone.equals(savedPhone);
        applyChannelState(rootView, LiveHelpers.getCurrentSession(), savedMatch);
    }

    // Collect the form inputs, build the status row and update the phone field and apply button.
    public static SettingRow applyChannelState(View root, UsageLimit quota, boolean savedMatch) {
        // Static and driven only by view ids under root, so any view tree with these ids can be
        // checked; the returned row also decides whether the apply button is enabled.
        Context context = root.getContext();
        EditText startInput = (EditText) root.findViewById(R.id.channel_quota_start_input);
        EditText endInput = (EditText) root.findViewById(R.id.channel_quota_end_input);
        RetentionSettings form = new RetentionSettings();
        form.startValue = LiveHelpers.parseSecondsInput(startInput.getText());
        form.endValue = LiveHelpers.parseSecondsInput(endInput.getText());
        form.hasPhone = LiveHelpers.normalizePhone(((TextView) root.findViewById(R.id.channel_phone_input)).getText()) != null;
        form.savedMatch = savedMatch;
        SettingRow layout = ActivityHelper.checkPlan(context, 1, form, quota);

        Context resources = root.getContext();
        // A match with the saved phone gets the error background and shows the status line;
        // otherwise the field gets the success background and the status is hidden, keeping
        // whatever text it last had.
        root.findViewById(R.id.channel_phone_field).setBackgroundResource(savedMatch ? R.drawable.bg_field_error : R.drawable.bg_field_success);
        TextView status = (TextView) root.findViewById(R.id.channel_quota_status);
        status.setVisibility(savedMatch ? View.VISIBLE : View.GONE);
        if (savedMatch) {
            SpannableStringBuilder content = new SpannableStringBuilder(resources.getString(R.string.channel_success_title));
            content.append(' ');
            // start is taken after the space, so only the subtitle is colored; flag 33 is
            // Spanned.SPAN_EXCLUSIVE_INCLUSIVE.
            int start = content.length();
            content.append(resources.getString(R.string.channel_success_subtitle));
            content.setSpan(new ForegroundColorSpan(resources.getColor(R.color.channel_notice_accent)), start, content.length(), 33);
            status.setText(content);
        }

        ViewUtils.bindSettingRow(root.findViewById(R.id.channel_quota_duration_row), layout);
        root.findViewById(R.id.channel_form_apply).setEnabled(layout.valid);
        return layout;
    }

    // Show the last four digits of the phone number in the verify hint when available.
    public static void updateVerifyHint(View root) {
        Context resources = root.getContext();
        // Non-digits are stripped before taking the last four, so "+1 (555) 123-4567" becomes
        // "15551234567" and the hint shows "4567"; "123" falls back to the generic placeholder.
        String phone = ((TextView) root.findViewById(R.id.channel_phone_input)).getText() == null
                ? ""
                : ((TextView) root.findViewById(R.id.channel_phone_input)).getText().toString().replaceAll("\\D", "");
        String hint = phone.length() >= 4
                ? resources.getString(R.string.channel_verify_placeholder_format, phone.substring(phone.length() - 4))
                : resources.getString(R.string.channel_verify_placeholder);
        ((TextView) root.findViewById(R.id.channel_verify_input)).setHint(hint);
    }

    /** Empties an input, as a changed phone does to the account name typed for the old one. */
    public static void clearInput(EditText input) {
        input.setText("");
    }

    public final void setSubmitting(boolean submitting) {
        // The label switches to the applying text and the button is disabled while true;
        // applyChannelState sets the enabled state from layout.valid without reading this flag, so
        // a later call can change it again.
        this.submitting = submitting;
        TextView applyButton = (TextView) findViewById(R.id.channel_form_apply);
        applyButton.setText(submitting ? R.string.channel_form_applying : R.string.channel_form_apply);
        applyButton.setEnabled(!submitting);
    }
}
