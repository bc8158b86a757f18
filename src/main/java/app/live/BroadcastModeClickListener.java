/*
 * Picks and runs one of two stored actions on each click, deciding by whether the verdict in a
 * LinkCheckResult equals 4. The constructor overload, chosen by the order of the DeferredTask and
 * PlaybackTask3 arguments, fixes the mode. The mode decides whether a verdict of 4 selects
 * enabledAction or disabledAction.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.BroadcastConfigActivity;

public final class BroadcastModeClickListener implements View.OnClickListener {
    public final int mode;
    public final PlaybackTask3 disabledAction;
    public final DeferredTask enabledAction;
    public final LinkCheckResult settings;

    /**
     * Mode 0: a verdict of 4 runs enabledAction, and any other verdict runs disabledAction.
     */
    public BroadcastModeClickListener(LinkCheckResult verdict, DeferredTask deferredTask, PlaybackTask3 taskEntryUpdateAction) {
        this.mode = 0;
        this.settings = verdict;
        this.enabledAction = deferredTask;
        this.disabledAction = taskEntryUpdateAction;
    }

    /**
     * Mode 1 inverts that rule. approveAction is stored as disabledAction, so a verdict of 4 runs
     * approveAction and any other verdict runs declineAction.
     */
    public BroadcastModeClickListener(LinkCheckResult verdict, PlaybackTask3 approveAction, DeferredTask declineAction) {
        this.mode = 1;
        this.settings = verdict;
        this.disabledAction = approveAction;
        this.enabledAction = declineAction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // settings.verdict is read on every click, not when the listener is built.
        switch (mode) {
            case 0:
                // Touches BroadcastConfigActivity so its class is initialized.
                int i = BroadcastConfigActivity.defaultMode;
                (settings.verdict != 4 ? disabledAction : enabledAction).run();
                break;
            default:
                int i2 = BroadcastConfigActivity.defaultMode;
                (settings.verdict == 4 ? disabledAction : enabledAction).run();
                break;
        }
    }
}
