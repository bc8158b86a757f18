/*
 * Applies a failed request's ApiException2 to a LiveSlotsFragment, choosing the handling by kind.
 * Kind 0 replaces the slot screen with a load-failure view. Kind 1 reports a link import failure,
 * kind 2 reports an invalid title, and any other kind reports a replace failure. Kinds 1 and 2 and
 * the default compare requestId with 3, and a value of 3 skips the toast and any refresh.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.R;

public final class DispatchRunnable3 implements Runnable {
    public final int kind;
    public final LiveSlotsFragment owner;
    public final int requestId;
    public final ApiException2 result;

    public DispatchRunnable3(LiveSlotsFragment owner, int requestId, ApiException2 result, int kind) {
        this.owner = owner;
        this.requestId = requestId;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Only the most recent load counts: a requestId that no longer matches requestSeq
                // is ignored.
                if (requestId == owner.requestSeq) {
                    String message = LiveHelpers.liveSlotErrorText(owner.requireContext(), result);
                    // The failure view is shown only when no page state has loaded yet and a
                    // loading view exists. In that case every content card is hidden, the slot
                    // list is emptied, and the message (or "" when null) goes into hintText.
                    if (owner.pageState == null && owner.loadingView != null) {
                        owner.contentView.setVisibility(View.GONE);
                        owner.alertCard.setVisibility(View.GONE);
                        owner.processingCard.setVisibility(View.GONE);
                        owner.selectedCard.setVisibility(View.GONE);
                        owner.emptyView.setVisibility(View.GONE);
                        owner.slotList.removeAllViews();
                        owner.loadingView.setVisibility(View.VISIBLE);
                        owner.hintText.setText(owner.getString(R.string.live_slots_load_failed_with_message, message == null ? "" : message));
                    }
                }
                break;
            case 1:
                // The flag is cleared before the requestId check, so it resets even when requestId
                // is 3.
                owner.refreshRunning = false;
                if (requestId != 3) {
                    owner.showToast(LiveHelpers.linkImportErrorText(owner.requireContext(), result));
                    owner.requestSlotRefresh();
                }
                break;
            case 2:
                // As in the default case, dialogSuppressed is cleared whatever requestId holds.
                // Unlike kind 1 and the default case, this one does not request a slot refresh.
                owner.dialogSuppressed = false;
                if (requestId != 3) {
                    owner.showToast(owner.getString(R.string.live_slots_invalid_title_with_reason, LiveHelpers.liveSlotErrorText(owner.requireContext(), result)));
                }
                break;
            default:
                owner.dialogSuppressed = false;
                if (requestId != 3) {
                    owner.showToast(owner.getString(R.string.live_slots_replace_failed_with_reason, LiveHelpers.liveSlotErrorText(owner.requireContext(), result)));
                    // A replace failure both shows the reason and asks for a fresh slot list.
                    owner.requestSlotRefresh();
                }
                break;
        }
    }
}
