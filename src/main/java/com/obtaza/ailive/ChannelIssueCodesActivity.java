/*
 * Builds the form for issuing codes, with two number fields prefilled to 1 and 7 and a duration
 * preset to the first period option. Every change to those fields, or to the duration inputs, runs
 * a TaskRunnable with index 10. refreshIssueCodes rebinds the validation notice from the current
 * session's usage limit, except while `pending` is set. bindIssueCodes reads all four inputs,
 * checks them with ActivityHelper.checkPlan using kind 5, shows the notice, and labels and enables
 * the confirm button from the result.
 */
package com.obtaza.ailive;

import app.sheet.TaskRunnable;

import app.live.BaseAssistantActivity;
import app.live.DistributorInfo;
import app.live.GoLiveStartController;
import app.live.InsetsUtils;
import app.live.IssueCodesClickListener;
import app.live.LiveHelpers;
import app.live.ActivityHelper;
import app.live.RetentionSettings;
import app.live.RunOnChangeWatcher;
import app.live.SettingRow;
import app.live.UsageLimit;
import app.live.ViewUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class ChannelIssueCodesActivity extends BaseAssistantActivity {
    public View rootView;
    public String lastInput = "";
    /**
     * One controller binds the input change runnable, and a second one on the same root sets
     * labels and the default duration.
     */
    public GoLiveStartController inputHelper;
    public final DistributorInfo loader = new DistributorInfo();
    public int count;
    public boolean pending;
    public static int defaultValue;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_issue_codes);
        InsetsUtils.applyActivityInsets(this, R.id.channel_issue_codes_body, 2131362460);
        rootView = findViewById(R.id.channel_issue_codes_body);
        inputHelper = new GoLiveStartController(rootView);

        ((TextView) rootView.findViewById(2131362457)).setText(String.valueOf(1));
        ((TextView) rootView.findViewById(2131362478)).setText(String.valueOf(7));

        GoLiveStartController durationHandler = new GoLiveStartController(rootView);
        durationHandler.setStatusLabels(
                R.string.distributor_quota_available,
                R.string.distributor_quota_usage_codes_short,
                2131886368
        );
        long defaultDuration = GoLiveStartController.periodDays[0];
        ((EditText) durationHandler.slot).setText(String.valueOf(defaultDuration));
        durationHandler.updateDurationSelection();

        inputHelper.bindInputs(new TaskRunnable(10, this));
        EditText countView = findViewById(2131362457);
        EditText seatView = findViewById(2131362478);

        ActivityHelper.bindFocusTarget(rootView, 2131362455, 2131362457);
        ActivityHelper.bindFocusTarget(rootView, 2131362476, 2131362478);
        countView.addTextChangedListener(new RunOnChangeWatcher(1, new TaskRunnable(10, this)));
        seatView.addTextChangedListener(new RunOnChangeWatcher(1, new TaskRunnable(10, this)));

        // Each field stores its clear button in a tag under a view id key, keeping the field and
        // its clear control paired.
        countView.setTag(R.id.live_time_input_end, findViewById(R.id.issue_codes_count_clear));
        seatView.setTag(2131362982, findViewById(2131362477));

        findViewById(R.id.issue_codes_decrement).setOnClickListener(new IssueCodesClickListener(this, 0));
        findViewById(2131362483).setOnClickListener(new IssueCodesClickListener(this, 1));
        findViewById(2131362453).setOnClickListener(new IssueCodesClickListener(this, 2));
        findViewById(R.id.issue_codes_increment).setOnClickListener(new IssueCodesClickListener(this, 3));

        // Runs once at the end of onCreate so the notice and button reflect the prefilled values.
        refreshIssueCodes();
    }

    public final void refreshIssueCodes() {
        // While a submission is pending, the displayed notice and button are left unchanged.
        if (!pending) {
            bindIssueCodes(rootView, LiveHelpers.getCurrentSession());
        }
    }

    /**
     * Static and driven only by the view, so it can rebind any view that holds the same input ids.
     */
    public static SettingRow bindIssueCodes(View view, UsageLimit usage) {
        Context ctx = view.getContext();
        RetentionSettings form = readInputs(view);
        SettingRow notice = ActivityHelper.checkPlan(ctx, 5, form, usage);
        ViewUtils.bindSettingRow(view.findViewById(2131362248), notice);

        TextView confirm = view.findViewById(2131362483);
        long days = form.minDays;
        // The count is only shown on the button when it is within 1..200.
        if (days >= 1 && days <= 200) {
            confirm.setText(ctx.getString(R.string.channel_issue_codes_confirm_formatted, (int) days));
        } else {
            confirm.setText(ctx.getString(R.string.channel_issue_codes_confirm));
        }
        // The button is enabled exactly when the plan check allows it.
        confirm.setEnabled(notice.enabled);
        return notice;
    }

    /**
     * All four values are parsed with the same helper. minDays and maxDays come from the two count
     * fields, and startMs and endMs from the two duration fields.
     */
    public static RetentionSettings readInputs(View view) {
        EditText countView = view.findViewById(2131362347);
        EditText seatView = view.findViewById(2131362352);
        RetentionSettings form = new RetentionSettings();
        form.minDays = LiveHelpers.parseSecondsInput(((TextView) view.findViewById(2131362457)).getText());
        form.maxDays = LiveHelpers.parseSecondsInput(((TextView) view.findViewById(2131362478)).getText());
        form.startMs = LiveHelpers.parseSecondsInput(countView.getText());
        form.endMs = LiveHelpers.parseSecondsInput(seatView.getText());
        return form;
    }
}
