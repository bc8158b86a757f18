/*
 * Handles a successful channel onboarding result. It clears the pending request and submitting
 * state, stores the session usage and merchant id, then fills the success card with label and
 * value rows and a progress message. The spinner and title are then swapped for the card and
 * actions. The rows are also joined into one text that is stored as the activity's draftName.
 */
package app.live;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtaza.ailive.ChannelOnboardActivity;
import com.obtaza.ailive.R;

public final class OnboardResultHandler implements ResultCallback {
    public final ChannelOnboardActivity activity; public final String phone; public final int defaultAmount;
    public OnboardResultHandler(ChannelOnboardActivity activity, String phone, int defaultAmount) { this.activity = activity; this.phone = phone; this.defaultAmount = defaultAmount; }
    @Override
    public void accept(Object result) {
        OnboardData data = (OnboardData) result;
            ChannelOnboardActivity a = activity;
            UsageLimit u = data.usage;
            String c = data.code;
            long e = data.elapsed;
            a.pendingRequest.reset();
            a.setSubmitting(false);
            LiveHelpers.setCurrentSession(u);
            // A null token sets merchantId to empty instead of keeping the earlier value.
            a.merchantId = data.token == null ? "" : data.token;
            View r = a.rootView;
            int sim = defaultAmount;
            Context c2 = r.getContext();
            long ss = e;
            // A null or empty code falls back to a fixed placeholder code.
            String cd = c == null || c.isEmpty() ? "12345678" : c;
            // A positive customAmount wins over the default: 50 shows 50, while 0 shows
            // defaultAmount.
            int sim2 = data.customAmount > 0 ? (int) data.customAmount : sim;
            // Each row is label, value and style, where "mono" makes the value bold monospace; an
            // 11-character phone is split 3-4-4, so "12345678901" shows as "123 4567 8901", and
            // other lengths show unchanged.
            String[][] rows = {
                { c2.getString(R.string.mock_live_customer_phone_label), phone == null ? "" : (phone.length() == 11 ? phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7) : phone), "mono" },
                { c2.getString(R.string.mock_live_draft_code_label), cd, "mono" },
                { c2.getString(R.string.mock_gift_simulation_gift_label), c2.getString(R.string.mock_gift_simulation_gift_amount_template, sim2), "" },
                { c2.getString(R.string.mock_live_last_stream_time_label), LiveHelpers.formatDuration(c2, ss), "" },
                { c2.getString(R.string.mock_live_registration_note_label), data.note, "" },
            };
            android.view.ViewGroup container = r.findViewById(R.id.success_rows);
            Context ctx = container.getContext();
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(ctx);
            // Old rows are removed first, so a repeated result does not stack rows.
            container.removeAllViews();
            StringBuilder desc = new StringBuilder();
            for (String[] row : rows) {
                android.view.View row2 = inflater.inflate(R.layout.row_success_field, container, false);
                ((TextView) row2.findViewById(R.id.lbl)).setText(row[0]);
                TextView vv = row2.findViewById(R.id.val);
                vv.setText(row[1]);
                if ("mono".equals(row[2])) {
                    vv.setTypeface(android.graphics.Typeface.MONOSPACE, Typeface.BOLD);
                }
                container.addView(row2);
                if (desc.length() > 0) desc.append('\n');
                // Each row adds one line to the description, with a newline only between lines.
                desc.append(ctx.getString(R.string.mock_live_draft_success_description, row[0], row[1]));
            }
            String d = desc.toString();
            String duration = LiveHelpers.formatLiveSummary(c2, 1L, ss);
            // With no usage data the message has just the duration; with it, seats and live
            // seconds are added, each floored at 0.
            String progressText = u == null ?
                c2.getString(R.string.mock_live_draft_progress_message, duration) :
                c2.getString(R.string.mock_live_draft_progress_with_quota, duration,
                    LiveHelpers.formatGrouped(Math.max(0L, u.seats)),
                    LiveHelpers.formatDuration(c2, Math.max(0L, u.liveSeconds)));
            ((TextView) r.findViewById(R.id.progress_message)).setText(progressText);
            r.findViewById(R.id.spinner).setVisibility(View.GONE);
            r.findViewById(R.id.title).setVisibility(View.GONE);
            r.findViewById(R.id.success_card).setVisibility(View.VISIBLE);
            r.findViewById(R.id.actions).setVisibility(View.VISIBLE);
            a.draftName = d;
    }
}
