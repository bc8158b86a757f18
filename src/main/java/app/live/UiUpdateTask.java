/*
 * Applies a new LinkImportConfig and two flags to a screen's presence row on the UI thread,
 * skipping the redraw when nothing changed. Kind 0 targets a LiveSlotNewActivity and any other
 * kind a LiveSlotsFragment. flagA becomes the target's processing or live-slot flag, and flagB its
 * subscribed or pending flag.
 */
package app.live;

import com.obtaza.ailive.LiveSlotNewActivity;
import com.obtaza.ailive.R;

public final class UiUpdateTask implements Runnable {
    public final Object target;

    public final LinkImportConfig state;

    public final boolean flagA;

    public final boolean flagB;

    public final int kind;

    public UiUpdateTask(Object obj, LinkImportConfig state, boolean flagA, boolean flagB, int i) {
        this.kind = i;
        this.target = obj;
        this.state = state;
        this.flagA = flagA;
        this.flagB = flagB;
    }

    public void run() {
        int n = kind;
        boolean subscribedFlag = flagB;
        boolean processingFlag = flagA;
        LinkImportConfig config = state;
        Object object = target;
        switch (n) {
            default:
                LiveSlotsFragment liveSlotsFragment = (LiveSlotsFragment) object;
                // Cleared before any check, so a new fetch can start even when this update is
                // skipped or the config is null.
                liveSlotsFragment.fetchStarted = false;
                if (config == null) break;
                if (config.equals(liveSlotsFragment.liveStatus) && processingFlag == liveSlotsFragment.processingEnabled && subscribedFlag == liveSlotsFragment.subscribed) {
                    return;
                }
                // Without the view nothing is stored, so a later identical update still tries to
                // bind.
                if (liveSlotsFragment.emptyView == null) {
                    return;
                }
                liveSlotsFragment.liveStatus = config;
                liveSlotsFragment.processingEnabled = processingFlag;
                liveSlotsFragment.subscribed = subscribedFlag;
                // The fragment binds with the last argument true, while the activity below binds
                // with false.
                ViewUtils.bindPresenceRow(liveSlotsFragment.emptyView, config, processingFlag, subscribedFlag, true);
                DecodedSlotsPayload pageState = liveSlotsFragment.pageState;
                if (pageState == null) break;
                // The processing state is bound again only when page data is present.
                liveSlotsFragment.bindProcessingState((MessageText) pageState.message);
                break;
            case 0:
                LiveSlotNewActivity liveSlotNewPage = (LiveSlotNewActivity) object;
                int mode = LiveSlotNewActivity.DEFAULT_MODE;
                // A closing activity is left alone, so late results never touch its views.
                if (liveSlotNewPage.isFinishing() || liveSlotNewPage.isDestroyed()) {
                    return;
                }
                if (config.equals(liveSlotNewPage.slotState) && processingFlag == liveSlotNewPage.hasLiveSlot && subscribedFlag == liveSlotNewPage.hasPending) {
                    return;
                }
                liveSlotNewPage.slotState = config;
                liveSlotNewPage.hasLiveSlot = processingFlag;
                liveSlotNewPage.hasPending = subscribedFlag;
                ViewUtils.bindPresenceRow(liveSlotNewPage.findViewById(R.id.cardLiveSlotNew), liveSlotNewPage.slotState, liveSlotNewPage.hasLiveSlot, liveSlotNewPage.hasPending, false);
        }
    }
}
