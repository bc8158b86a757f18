/*
 * Click handler shared by two buttons of the deregistration screen, chosen by the action code
 * given at construction. Action 0 closes the activity. Any other code opens a confirmation dialog,
 * but only when no submission is running, the account is not already deregistered and the
 * confirmation field holds text. The dialog shows the remaining time from the activity's expiresAt
 * field, with chosen parts in bold. Its two buttons are wired to a dismiss listener and to a
 * follow-up action on the activity.
 */
package app.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.obtaza.ailive.DeregisterActivity;

public final class DeregisterClickListener implements View.OnClickListener {
    public final int action;
    public final DeregisterActivity activity;

    public DeregisterClickListener(DeregisterActivity deregisterActivity, int i) {
        this.action = i;
        this.activity = deregisterActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        DeregisterActivity deregisterActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = DeregisterActivity.DEFAULT_MODE;
                deregisterActivity.finish();
                return;
            default:
                // Any one of these conditions makes the click do nothing, which blocks repeated
                // submissions and empty confirmations.
                if (deregisterActivity.submitting || deregisterActivity.deregistered || deregisterActivity.confirmInput.getText() == null || deregisterActivity.confirmInput.getText().length() == 0) {
                    return;
                }
                ViewUtils.hideKeyboardForActivity(deregisterActivity);
                // Inflated with a null parent; the view is attached only when the dialog builder
                // takes it with setView.
                View inflate = LayoutInflater.from(deregisterActivity).inflate(2131558484, null, false);
                long j = deregisterActivity.expiresAt;
                Context context = inflate.getContext();
                String str = null;
                // Remaining time in seconds, formatted as hours and minutes.
                if (j > 0) {
                    // Example: j = 7500 gives 2 hours and (7500 % 3600) / 60 = 5 minutes, so "2 小时
                    // 5 分". j = 30 gives zero for both and falls through to the under-one-minute
                    // text.
                    long j2 = j / 3600;
                    long j3 = (j % 3600) / 60;
                    if (j2 > 0 && j3 > 0) {
                        str = j2 + " 小时 " + j3 + " 分";
                    } else if (j2 > 0) {
                        str = j2 + " 小时";
                    } else if (j3 > 0) {
                        str = j3 + " 分";
                    } else {
                        str = "不到 1 分";
                    }
                }
                // When expiresAt is zero or negative, str stays null and the message variant
                // without a time argument is used.
                String string = str == null ? context.getString(2131886172) : context.getString(2131886171, str);
                String string2 = context.getString(2131886182);
                ((TextView) inflate.findViewById(2131362668)).setText(str == null ? SpanHighlighter.boldSequences(string, string2) : SpanHighlighter.boldSequences(string, string2, str));
                AlertDialog.Builder builder = new AlertDialog.Builder(deregisterActivity);
                builder.setView(inflate);
                builder.setCancelable(true);
                AlertDialog show = builder.create();
                if (show.getWindow() != null) {
                    // Transparent window background leaves only the inflated layout's own
                    // background visible.
                    show.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                // Both button listeners receive the dialog instance so either path can act on the
                // same dialog.
                inflate.findViewById(2131362669).setOnClickListener(new DismissClickListener(show, 7));
                inflate.findViewById(2131362671).setOnClickListener(new ActionClickListener4(deregisterActivity, 15, show));
                show.show();
                return;
        }
    }
}
