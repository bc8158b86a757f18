/*
 * Receives the result or error of a channel issue-code request and redraws the activity's code
 * screen. On success, accept clears the pending flag, resets the loader and stores the returned
 * session. It then joins the codes into newline-separated text kept in lastInput and rebuilds the
 * code rows, the detail line taken from the first code, and the summary total. On error, it clears
 * pending, rebinds the screen from the stored current session and applies the quota error text.
 */
package app.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.ChannelIssueCodesActivity;

import java.util.List;

public final class ChannelIssueCodesUpdater implements
        ResultCallback, ErrorCallback {
    public final ChannelIssueCodesActivity activity;

    public ChannelIssueCodesUpdater(ChannelIssueCodesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object value) {
        SlotPair result = (SlotPair) value;
        // Both callbacks clear pending first, whether the request succeeded or failed.
        activity.pending = false;
        activity.loader.reset();
        LiveHelpers.setCurrentSession(result.second);
        List<ChannelCode> codes = result.items;
        activity.count = codes.size();
        // Codes "A" and "B" give "A\nB", and an empty list gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (ChannelCode code : codes) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(code.code);
        }
        activity.lastInput = builder.toString();
        View view = activity.rootView;
        // A fresh updater for the same activity is passed to each row's click listener in mode 8.
        ChannelIssueCodesUpdater listener = new ChannelIssueCodesUpdater(activity);
        Context context = view.getContext();
        UsageLimit summary = result.first;
        ((TextView) view.findViewById(2131362473)).setText(context.getString(2131886383, Integer.valueOf(codes.size())));
        ChannelCode first = codes.isEmpty() ? null : codes.get(0);
        String fallback = context.getString(2131888153);
        TextView detailView = (TextView) view.findViewById(2131362469);
        String detail;
        // With no codes the detail line is blank. Otherwise it combines the first code's amount
        // and duration with its expiry, or the fallback string when the expiry formats as empty.
        if (first == null) {
            detail = "";
        } else {
            String amountText = context.getString(2131886353,
                    LiveHelpers.formatGrouped(first.amount),
                    LiveHelpers.formatDuration(context, first.duration));
            detail = context.getString(2131886381,
                    amountText,
                    LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(first.expiresAt), fallback));
        }
        detailView.setText(detail);
        ViewGroup codeList = (ViewGroup) view.findViewById(2131362451);
        codeList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (ChannelCode code : codes) {
            // The child count is zero before the first row, so dividers appear only between rows.
            if (codeList.getChildCount() > 0) {
                codeList.addView(ViewUtils.createDivider(context, true));
            }
            View row = inflater.inflate(2131558507, codeList, false);
            ((TextView) row.findViewById(2131362218)).setText(code.code);
            row.setOnClickListener(new ActionClickListener4(listener, 8, code));
            codeList.addView(row);
        }
        // The server summary is preferred. Without one, the total is the code count and the
        // duration is the first code's duration times that count, so 3 codes of 600 seconds give
        // 1800. With no codes the duration is 0.
        long total = summary != null ? summary.seats : codes.size();
        long totalDuration = summary != null
                ? summary.liveSeconds
                : first == null ? 0L : first.duration * codes.size();
        ((TextView) view.findViewById(2131362471)).setText(
                context.getString(2131886382, LiveHelpers.formatLiveSummary(context, total, totalDuration)));
        // After a success, two sections are hidden and two are shown.
        view.findViewById(2131362463).setVisibility(View.GONE);
        view.findViewById(2131362462).setVisibility(View.GONE);
        view.findViewById(2131362468).setVisibility(View.VISIBLE);
        view.findViewById(2131362470).setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(ApiException4 error, String errorText) {
        activity.pending = false;
        ChannelIssueCodesActivity.bindIssueCodes(
                activity.rootView,
                LiveHelpers.getCurrentSession());
        ChannelCustomerDetailActivity.applyQuotaResult(
                activity.rootView,
                error,
                errorText);
    }
}
