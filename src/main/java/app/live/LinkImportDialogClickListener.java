/*
 * Handles a click on a live slot by the ordinal of request.second. 0 starts the prepared slot
 * through MainActivity, 1 opens a choice dialog for importing a link, and any other value opens
 * the slot content via ActivityHelper. The choice dialog is built with host.buildDialog, stored in
 * host.sheetDialog and given a DismissClearer as its dismiss listener. That field ties this
 * listener to the host across clicks.
 */
package app.live;

import app.util.EnumOrdinals;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;

public final class LinkImportDialogClickListener implements View.OnClickListener {

  public final LiveSlotsFragment host;
  public final TripleInt request;
  public final AppCompatActivity activity;
  public final LiveSlot item;
  public final CandidateStatus customer;
  public final boolean showHint;

  public LinkImportDialogClickListener(
      LiveSlotsFragment host,
      TripleInt request,
      AppCompatActivity activity,
      LiveSlot item,
      CandidateStatus customer,
      boolean showHint) {
    this.host = host;
    this.request = request;
    this.activity = activity;
    this.item = item;
    this.customer = customer;
    this.showHint = showHint;
  }

  @Override
  public void onClick(View view) {
    int channel = EnumOrdinals.ordinal(request.second);
    if (channel == 0) {
      // When the activity is not a MainActivity, channel 0 does nothing.
      if (activity instanceof MainActivity) {
        ((MainActivity) activity).startPreparedSlot(item.id, item.content);
      }
      return;
    }
    if (channel != 1) {
      ActivityHelper.openSlotContent(activity, host.liveId, item, showHint);
      return;
    }
    // Only one choice dialog is shown at a time.
    if (host.sheetDialog != null) {
      return;
    }
    View dialogView =
        LayoutInflater.from(host.requireContext()).inflate(R.layout.dialog_link_import_choice, null, false);
    // When isActionAllowed returns false, the store action is hidden and only the local entries
    // remain visible.
    boolean actionAllowed = host.isActionAllowed();

    String customerName = customer == null ? null : customer.label;
    Context context = dialogView.getContext();
    TextView title = dialogView.findViewById(R.id.link_import_choice_title);
    // A null customer or an empty label selects the title without a name.
    title.setText(
        customerName == null || customerName.isEmpty()
            ? context.getString(R.string.app_link_choice_title_without_customer)
            : context.getString(R.string.app_link_choice_title_format, customerName));
    ((TextView) dialogView.findViewById(R.id.link_import_local)).setText(R.string.app_link_choice_local);
    ((TextView) dialogView.findViewById(R.id.link_import_local_desc)).setText(R.string.app_link_choice_local_desc);

    TextView storeAction = dialogView.findViewById(R.id.link_import_store);
    storeAction.setText(R.string.app_link_choice_store);
    storeAction.setVisibility(actionAllowed ? View.VISIBLE : View.GONE);
    // The store description stays hidden even when the store action is shown.
    dialogView.findViewById(R.id.link_import_store_desc).setVisibility(View.GONE);
    AlertDialog dialog = host.buildDialog(dialogView);
    dialogView.findViewById(R.id.link_import_local_desc).setOnClickListener(new DismissClickListener(dialog, 10));
    dialogView
        .findViewById(R.id.link_import_store)
        .setOnClickListener(new ActionClickListener4(host, 22, dialog));
    // Stored before show, so a second click while this dialog exists returns at the earlier
    // sheetDialog check.
    host.sheetDialog = dialog;
    dialog.setOnDismissListener(new DismissClearer(host, dialog, 5));
    dialog.show();
  }
}
