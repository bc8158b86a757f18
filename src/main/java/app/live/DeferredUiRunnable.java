/*
 * Both modes first clear their own scheduled flag and return early when the fragment is not added
 * or is being removed. Mode 0 rewrites the selected card's cycle label from the time elapsed since
 * the current candidate's reason value, then calls scheduleRefresh. Any other mode calls
 * requestSlotRefresh, but only when the stored session's method equals the merchant's method from
 * the session store and the token is not empty.
 */
package app.live;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.R;

// Deferred work for LiveSlotsFragment. Mode 0 refreshes the cycle text of the
// selected card, any other mode requests a slot refresh.
public final class DeferredUiRunnable implements Runnable {
    public final LiveSlotsFragment owner;
    public final int mode;

    public DeferredUiRunnable(LiveSlotsFragment liveSlotsFragment, int i) {
        this.mode = i;
        this.owner = liveSlotsFragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LiveSlotsFragment liveSlotsFragment = this.owner;
                // Cleared before any check, so it is reset on every path, including the early
                // returns below.
                liveSlotsFragment.refreshScheduled = false;
                DecodedSlotsPayload pageState = liveSlotsFragment.pageState;
                if (liveSlotsFragment.selectedCard == null || pageState == null) {
                    return;
                }
                CandidateStatus candidateStatus = (CandidateStatus) pageState.current;
                if (candidateStatus == null || !liveSlotsFragment.isAdded() || liveSlotsFragment.isRemoving()) {
                    return;
                }
                View view = liveSlotsFragment.selectedCard;
                long currentTimeMillis = System.currentTimeMillis();
                TextView textView = (TextView) view.findViewById(R.id.liveSelectedCycle);
                Context context = view.getContext();
                Object[] objArr = new Object[1];
                // The elapsed clock, computed from now against candidateStatus.reason, fills the
                // single placeholder of the cycle template.
                objArr[0] = LiveHelpers.formatElapsedClock(currentTimeMillis, candidateStatus.reason);
                textView.setText(context.getString(R.string.live_slot_cycle_template, objArr));
                // Reached only after the label was updated. Any early return above skips this
                // call, so nothing here schedules the next update.
                liveSlotsFragment.scheduleRefresh();
                return;
            default:
                LiveSlotsFragment liveSlotsFragment2 = this.owner;
                // As in mode 0, the flag is reset before the checks, so it is false even when the
                // refresh is skipped.
                liveSlotsFragment2.pollScheduled = false;
                if (liveSlotsFragment2.slotList == null || !liveSlotsFragment2.isAdded() || liveSlotsFragment2.isRemoving()) {
                    return;
                }
                RequestBuilder httpRequest = liveSlotsFragment2.sessionStore.getMerchant();
                RequestBuilder httpRequest2 = liveSlotsFragment2.session;
                // A null stored session, a method that differs from the merchant's, or an empty
                // token skips the refresh.
                if (httpRequest2 == null || !((String) httpRequest2.method).equals((String) httpRequest.method) || liveSlotsFragment2.sessionStore.getToken().isEmpty()) {
                    return;
                }
                liveSlotsFragment2.requestSlotRefresh();
                return;
        }
    }
}
