/*
 * Routes a click on ChannelCustomerDetailActivity by an action code fixed at construction. 0
 * finishes, 1 refreshes, and 2 to 4 pass the same code to showEditDialog. 5 and 6 open
 * confirmation dialogs, and any other code calls submit(false). Both confirmation dialogs inflate
 * the same layout and fill it through ViewUtils.bindChoiceRow. They then wrap it with
 * activity.createDialog and attach button listeners that hold that dialog.
 */
package app.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.R;

/**
 * Click dispatcher for the channel customer detail screen: closing, refreshing, the edit dialogs,
 * and the unbind and delete confirmations.
 */
public final class ChannelDetailClickListener implements View.OnClickListener {

  public final int action;
  public final ChannelCustomerDetailActivity activity;

  public ChannelDetailClickListener(ChannelCustomerDetailActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    int action = this.action;
    ChannelCustomerDetailActivity activity = this.activity;
    switch (action) {
      case 0:
        activity.finish();
        break;
      case 1:
        activity.refresh();
        break;
      case 2:
        activity.showEditDialog(2);
        break;
      case 3:
        activity.showEditDialog(3);
        break;
      case 4:
        activity.showEditDialog(4);
        break;
      case 5:
        // Does nothing until detail is loaded, and nothing while busy2 is set, so taps during an
        // operation open no dialog.
        if (activity.detail != null && !activity.busy2) {
          View contentView =
              LayoutInflater.from(activity)
                  .inflate(R.layout.dialog_customer_unbind, null, false);
          Context context = contentView.getContext();
          // The same literal is both the format argument and the sequence that boldSequences
          // highlights, so the text inserted into the message is the part shown bold.
          String template = context.getString(R.string.app_unbind_message, "12345678");
          CharSequence choiceMessage = SpanHighlighter.boldSequences(template, "12345678");
          ViewUtils.bindChoiceRow(
              contentView,
              context.getString(R.string.app_unbind_title),
              choiceMessage,
              context.getString(R.string.app_action_unbind),
              false);
          // The dialog is created before the buttons are wired because both listeners need a
          // reference to it.
          AlertDialog dialog = activity.createDialog(contentView);
          contentView
              .findViewById(2131362239)
              .setOnClickListener(new DismissClickListener(dialog, 4));
          // Confirming the unbind hands the dialog to CustomerDetailClickListener with action 0;
          // the delete branch wires a different view and uses action 1.
          contentView
              .findViewById(2131362241)
              .setOnClickListener(new CustomerDetailClickListener(activity, dialog, 0));
          dialog.show();
        }
        break;
      case 6:
        if (activity.detail != null && !activity.busy2) {
          View contentView =
              LayoutInflater.from(activity)
                  .inflate(R.layout.dialog_customer_unbind, null, false);
          Context context = contentView.getContext();
          String template = context.getString(R.string.app_delete_message);
          // Here the bold part comes from a separate string resource rather than a format
          // argument, and the last bindChoiceRow flag is true, where unbind passes false.
          CharSequence message =
              SpanHighlighter.boldSequences(
                  template, context.getString(R.string.app_delete_message_target));
          ViewUtils.bindChoiceRow(
              contentView,
              context.getString(R.string.app_delete_title),
              message,
              context.getString(R.string.app_confirm_delete),
              true);
          AlertDialog dialog = activity.createDialog(contentView);
          contentView
              .findViewById(2131362239)
              .setOnClickListener(new DismissClickListener(dialog, 5));
          contentView
              .findViewById(2131362240)
              .setOnClickListener(new CustomerDetailClickListener(activity, dialog, 1));
          dialog.show();
        }
        break;
      default:
        activity.submit(false);
        break;
    }
  }
}
