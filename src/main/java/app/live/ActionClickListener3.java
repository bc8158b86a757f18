/*
 * Handles one click on a live slot, with kind choosing among three actions. Kind 0 opens the
 * slot's dialog. Kind 1 closes the sheet and queues a copy of the slot on the fragment's executor.
 * Any other value closes the sheet and shows a delete confirmation. Every piece of state it reads
 * or sets belongs to the owning fragment; this class only carries the fragment, the slot and the
 * kind.
 */
package app.live;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.R;

import java.util.UUID;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final LiveSlotsFragment owner;
    public final LiveSlot item;

    public ActionClickListener3(LiveSlotsFragment owner, LiveSlot item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        LiveSlotsFragment owner = this.owner;
        LiveSlot item = this.item;
        switch (this.kind) {
            case 0:
                owner.showSlotDialog(item);
                return;
            case 1:
                owner.dismissSheet();

                // A fresh id is made on every click, before the guard, so each accepted copy
                // request carries its own id.
                String clientCopyId = "ls-copy-" + UUID.randomUUID();
                // Skips the copy when one is already marked in flight, when the fragment is not
                // ready, or when the executor is missing or shut down. The last check keeps
                // execute from rejecting the task.
                if (owner.dialogSuppressed || !owner.isReady() || owner.executor == null || owner.executor.isShutdown()) {
                    return;
                }

                // Set before the task is queued, so a second tap returns at the guard above while
                // the flag stays set.
                owner.dialogSuppressed = true;

                String backendUrl = (String) owner.session.method;
                String accessToken = owner.sessionStore.getToken();

                // The backend URL and token are read here, on the click thread, and handed to
                // DeferredTask kind 3 with the slot and copy id.
                owner.executor.execute(new DeferredTask(owner, backendUrl, item, accessToken, clientCopyId, 3));
                return;
            default:
                owner.dismissSheet();
                // A tap while a sheet dialog is already recorded does nothing, so at most one
                // confirmation is built.
                if (owner.sheetDialog == null) {
                    View dialogView = LayoutInflater.from(owner.requireContext()).inflate(R.layout.dialog_live_slot_delete, null, false);
                    Object[] labelArgs = new Object[1];
                    labelArgs[0] = item.title;
                    Context context = dialogView.getContext();
                    ((TextView) dialogView.findViewById(R.id.tv_live_slot_delete_label)).setText(context.getString(R.string.live_manager_delete_slot_label_format, labelArgs));
                    ((TextView) dialogView.findViewById(R.id.tv_live_slot_delete_title)).setText(R.string.live_manager_delete_slot_title);
                    ((TextView) dialogView.findViewById(R.id.tv_live_slot_delete_message)).setText(R.string.live_manager_delete_slot_message);
                    // Only the primary button is shown, relabelled as the delete action.
                    dialogView.findViewById(R.id.btn_live_slot_delete_secondary).setVisibility(View.GONE);
                    TextView confirmButton = (TextView) dialogView.findViewById(R.id.btn_live_slot_delete_primary);
                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.setText(R.string.live_manager_delete_slot);
                    AlertDialog dialog = owner.buildDialog(dialogView);
                    dialogView.findViewById(R.id.tv_live_slot_delete_message).setOnClickListener(new DismissClickListener(dialog, 11));
                    // Confirming runs ClickHandler kind 7 with this dialog and slot.
                    dialogView.findViewById(R.id.btn_live_slot_delete_primary).setOnClickListener(new ClickHandler(owner, dialog, item, 7));
                    // Recorded before show so the check above blocks a second dialog.
                    // DismissClearer, attached next, receives the same dialog when it closes.
                    owner.sheetDialog = dialog;
                    dialog.setOnDismissListener(new DismissClearer(owner, dialog, 5));
                    dialog.show();
                }
                return;
        }
    }
}
