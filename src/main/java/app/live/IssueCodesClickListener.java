/*
 * Handles the clicks of the issue-codes screen, with one listener class serving four actions
 * chosen by the mode passed at construction: close the screen, submit an issue request, copy the
 * last input with a count message, or switch to ChannelCodesActivity. The submit path shares the
 * activity's pending flag with the background call it starts, which reports to
 * ChannelIssueCodesUpdater. While pending is set, further submit taps start nothing.
 */
package app.live;

import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.ChannelCodesActivity;
import com.obtaza.ailive.ChannelIssueCodesActivity;

public final class IssueCodesClickListener implements View.OnClickListener {
    public final int mode;
    public final ChannelIssueCodesActivity activity;

    /**
     * The mode is the last argument. Any value other than 0, 1 or 2 falls to the default branch,
     * which opens ChannelCodesActivity.
     */
    public IssueCodesClickListener(ChannelIssueCodesActivity channelIssueCodesActivity, int i) {
        this.mode = i;
        this.activity = channelIssueCodesActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                int i = ChannelIssueCodesActivity.defaultValue;
                this.activity.finish();
                return;
            case 1:
                // A tap while a request is outstanding is ignored, so taps cannot queue duplicate
                // issue requests from this listener.
                if (!this.activity.pending) {
                    ChannelIssueCodesActivity channelIssueCodesActivity = this.activity;
                    // The form is validated against the current session first. If bindIssueCodes
                    // reports it invalid, the click ends here with no request and no change to the
                    // button.
                    if (ChannelIssueCodesActivity.bindIssueCodes(channelIssueCodesActivity.rootView, LiveHelpers.getCurrentSession()).valid) {
                        ViewUtils.hideKeyboardForActivity(channelIssueCodesActivity);
                        RetentionSettings inputs = ChannelIssueCodesActivity.readInputs(channelIssueCodesActivity.rootView);
                        int i2 = (int) inputs.minDays;
                        int i3 = (int) inputs.startMs;
                        int i4 = (int) inputs.endMs;
                        int i5 = (int) inputs.maxDays;
                        // The token is taken from the loader under a key built from the kind
                        // "issue", an empty second part and the four numbers, so identical inputs
                        // produce an identical key.
                        String requestId = channelIssueCodesActivity.loader.tokenFor(DistributorInfo.buildKey("issue", "", i2, i3, i4, i5));
                        // pending is raised before the button is disabled and the work is
                        // submitted, so the guard at the top of this branch holds for the whole
                        // time the request runs.
                        channelIssueCodesActivity.pending = true;
                        TextView textView = (TextView) channelIssueCodesActivity.findViewById(2131362483);
                        textView.setEnabled(false);
                        textView.setText(2131886376);
                        // Two separate ChannelIssueCodesUpdater instances bound to this activity
                        // are passed as the two callbacks of runInBackground.
                        channelIssueCodesActivity.runInBackground(new ActivationCodeRequest(requestId, i2, i3, i4, i5), new ChannelIssueCodesUpdater(channelIssueCodesActivity), new ChannelIssueCodesUpdater(channelIssueCodesActivity), true);
                    }
                }
                return;
            case 2:
                // Copies lastInput and shows a message formatted with the activity's current
                // count.
                this.activity.copyAndToast(this.activity.lastInput, this.activity.getString(2131886300, new Object[]{Integer.valueOf(this.activity.count)}));
                return;
            default:
                ChannelIssueCodesActivity channelIssueCodesActivity2 = this.activity;
                int i6 = ChannelIssueCodesActivity.defaultValue;
                // Opens ChannelCodesActivity through the activity's createIntent, then finishes
                // this screen so it is removed rather than left behind the new one.
                channelIssueCodesActivity2.startActivity(channelIssueCodesActivity2.createIntent(ChannelCodesActivity.class));
                this.activity.finish();
                return;
        }
    }
}
