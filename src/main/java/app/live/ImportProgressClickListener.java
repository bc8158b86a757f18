/*
 * Click handler for the buttons on the link-import progress screen, where action picks the button.
 * Some buttons close the screen, and one opens a confirmation dialog. The main action button
 * dispatches on the ordinal of the current UI state's actionKind to open store info, refetch, open
 * the paste screen, or finish. The last button builds and shows a summary dialog from the state's
 * offset counts.
 */
package app.live;

import app.util.EnumOrdinals;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.LinkImportProgressActivity;

import ui.compat.Offset;

public final class ImportProgressClickListener implements View.OnClickListener {
    /**
     * 0 and 2 close the screen, 1 asks for confirmation, and 3 is the main state-driven action.
     * Any other value shows the count summary dialog.
     */
    public final int action;
    public final LinkImportProgressActivity activity;

    public ImportProgressClickListener(LinkImportProgressActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                int closeMode = LinkImportProgressActivity.DEFAULT_MODE;
                this.activity.finish();
                return;
            case 1:
                int confirmMode = LinkImportProgressActivity.DEFAULT_MODE;
                ViewUtils.showConfirmDialog(this.activity, new LinkImportTask3(this.activity, 0));
                return;
            case 2:
                int cancelMode = LinkImportProgressActivity.DEFAULT_MODE;
                this.activity.finish();
                return;
            case 3:
                ImportUiState state = this.activity.uiState;
                // Ignored with no state yet or while a request is running, so repeated taps do not
                // start overlapping work.
                if (state == null || this.activity.busy) {
                    return;
                }
                int role = EnumOrdinals.ordinal(state.actionKind);
                // Ordinals 1 and 2 hand over to the store-info screen for this import, and this
                // screen is closed.
                if (role == 1 || role == 2) {
                    ActivityHelper.openStoreInfoForImport(this.activity, this.activity.backendUrl, this.activity.importId);
                    this.activity.finish();
                    return;
                } else if (role == 3) {
                    // Ordinal 3 restarts the fetch with true and no follow-up task.
                    this.activity.startFetch(true, null);
                    return;
                } else if (role != 4) {
                    this.activity.finish();
                    return;
                } else if (state.kind == 5) {
                    ActivityHelper.openLinkImportPaste(this.activity, this.activity.backendUrl);
                    this.activity.finish();
                    return;
                } else {
                    this.activity.startFetch(false, new LinkImportTask3(this.activity, 1));
                    return;
                }
            default:
                ImportUiState currentState = this.activity.uiState;
                Offset offset = currentState == null ? null : currentState.offset;
                // The dialog needs both counts, so it is skipped when the state or its offset is
                // missing, or while busy.
                if (offset == null || this.activity.busy) {
                    return;
                }
                LinkImportProgressActivity linkImportProgressActivity = this.activity;
                LinkImportTask3 linkImportTask3 = new LinkImportTask3(linkImportProgressActivity, 4);
                // offset.first feeds two of the texts, and offset.second feeds one.
                int firstCount = offset.first;
                int secondCount = offset.second;
                View inflate = LayoutInflater.from(linkImportProgressActivity).inflate(2131558487, null, false);
                Context context = inflate.getContext();
                ((TextView) inflate.findViewById(2131363173)).setText(context.getString(2131887216, Integer.valueOf(firstCount)));
                ((TextView) inflate.findViewById(2131363168)).setText(context.getString(2131887211, Integer.valueOf(secondCount)));
                ((TextView) inflate.findViewById(2131363169)).setText(2131887213);
                // 8 is View.GONE and 0 is View.VISIBLE. One view is hidden and the other shown, so
                // the dialog presents a single confirm action.
                inflate.findViewById(2131363170).setVisibility(8);
                TextView textView = (TextView) inflate.findViewById(2131363171);
                textView.setVisibility(0);
                textView.setText(context.getString(2131887215, Integer.valueOf(firstCount)));
                AlertDialog.Builder builder = new AlertDialog.Builder(linkImportProgressActivity);
                builder.setView(inflate);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                // getWindow can be null before the dialog is shown, so the background is set only
                // when a window exists.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(17170445);
                }
                inflate.findViewById(2131363169).setOnClickListener(new DismissClickListener(dialog, 8));
                // The two buttons are wired after create, so their listeners can close over the
                // dialog. The second button runs the mode-4 LinkImportTask3.
                inflate.findViewById(2131363171).setOnClickListener(new ActionClickListener4(dialog, linkImportTask3, 17));
                dialog.show();
                return;
        }
    }
}
