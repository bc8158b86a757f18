/*
 * Broadcast receiver whose kind, fixed at construction, decides which screen object target is cast
 * to and what runs on each broadcast. The four branches reapply runtime config, refresh a live
 * status view and maybe request a slot refresh, show a settlement dialog, or end voice listening
 * and redraw.
 */
package app.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.VoiceCloneActivity;

import java.util.concurrent.ExecutorService;

public final class ActionReceiver extends BroadcastReceiver {
    /**
     * Values 0 through 3 select a branch; any other value makes onReceive do nothing.
     */
    public final int kind;
    public final Object target;

    public ActionReceiver(int kind, Object target) { this.kind = kind; this.target = target; }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) target;
                // Activities that are inactive, finishing or destroyed are skipped, so config is
                // never applied to a closing screen.
                if (activity.active && !activity.isFinishing() && !activity.isDestroyed())
                    activity.applyConfig(activity.configStore.readRuntimeState(), true);
                break;
            }
            case 1: {
                LiveStatusFragment fragment = (LiveStatusFragment) target;
                fragment.renderUi();
                CandidateStatus slot = fragment.currentSlot;
                if (slot != null) {
                    String slotId = slot.id;
                    // A refresh is requested at most once per slot id: lastMessage holds the last
                    // id refreshed, and the state code must be 1 with an account context present.
                    if (fragment.isCurrentSlotSelected()
                            && !slotId.equals(fragment.lastMessage)
                            && fragment.resolveState().code == 1
                            && fragment.hasAccountContext()) {
                        ExecutorService executor = fragment.executor;
                        // lastMessage is updated only when the executor can still take work, so a
                        // refresh skipped here can still happen on the next broadcast.
                        if (executor != null && !executor.isShutdown()) {
                            fragment.lastMessage = slotId;
                            fragment.requestSlotRefresh();
                        }
                    }
                }
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                activity.showSettlementDialog();
                break;
            }
            case 3: {
                VoiceCloneActivity activity = (VoiceCloneActivity) target;
                // Listening is cleared before refresh so the redraw shows the stopped state.
                activity.listening = false;
                activity.refresh();
                break;
            }
        }
    }
}
