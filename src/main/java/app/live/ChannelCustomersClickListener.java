/*
 * Click handler for ChannelCustomersActivity whose mode picks the action. Mode 0 closes the
 * screen, mode 1 opens ChannelOnboardActivity, and mode 2 loads the next page. Any other mode
 * opens a status-filter bottom sheet. The sheet is built only while activity.filterDialog is null,
 * and the new dialog is stored there, so taps while it is set do nothing.
 */
package app.live;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.ChannelOnboardActivity;

public final class ChannelCustomersClickListener implements View.OnClickListener {
    public final int mode;
    public final ChannelCustomersActivity activity;

    public ChannelCustomersClickListener(ChannelCustomersActivity channelCustomersActivity, int i) {
        this.mode = i;
        this.activity = channelCustomersActivity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.startActivity(activity.createIntent(ChannelOnboardActivity.class));
                return;
            case 2:
                // page is overwritten by CustomerListCallback.accept with the page the server
                // returned, so this requests the page after the last one rendered.
                activity.loadCustomers(activity.page + 1);
                return;
            default: {
                int[] rowIds = ViewUtils.FILTER_ROW_IDS;
                if (activity.filterDialog == null) {
                    LayoutInflater layoutInflater = activity.getLayoutInflater();
                    View sheetView = layoutInflater.inflate(2131558608, null, false);
                    String current = activity.sortOrder;
                    Context context = sheetView.getContext();
                    String[] filters = ViewUtils.FILTER_VALUES;
                    // Highlight the currently selected status filter
                    for (int i = 0; i < 3; i++) {
                        // When sortOrder is null, equals returns false for every row, so no row is
                        // highlighted.
                        boolean selected = filters[i].equals(current);
                        TextView label = (TextView) sheetView.findViewById(ViewUtils.FILTER_LABEL_IDS[i]);
                        label.setTextColor(context.getColor(selected ? 2131100551 : 2131099789));
                        label.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        sheetView.findViewById(ViewUtils.FILTER_CHECK_IDS[i]).setVisibility(selected ? View.VISIBLE : View.GONE);
                        sheetView.findViewById(rowIds[i]).setSelected(selected);
                    }
                    CancelableDialog dialog = ViewUtils.createBottomSheet(activity, sheetView);
                    dialog.setCancelable(true);
                    for (int i = 0; i < 3; i++) {
                        String filter = filters[i];
                        // Each row's ClickHandler carries its own filter value plus the dialog, so
                        // picking a row can act on both.
                        sheetView.findViewById(rowIds[i]).setOnClickListener(new ClickHandler(activity, filter, dialog, 4));
                    }
                    // The field is set before show, so a quick second tap already sees the dialog
                    // and skips building another.
                    activity.filterDialog = dialog;
                    // A DismissClearer receives the same dialog instance and is attached as the
                    // dismiss listener.
                    dialog.setOnDismissListener(new DismissClearer(activity, dialog, 3));
                    dialog.show();
                }
                return;
            }
        }
    }
}
