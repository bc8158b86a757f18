/*
 * Reports a failed action on one LiveSlot back to its LiveSlotsFragment. Each run clears the
 * fragment's dialogSuppressed flag, shows a toast built from a string resource with the slot's
 * title filled in, then requests a slot refresh. A value of 0 selects the publish-failed text; any
 * other value selects the command-send-failed text.
 */
package app.live;

import com.obtaza.ailive.R;

public final class ErrorMessageTask implements Runnable {
    public final int value;

    public final LiveSlotsFragment controller;
    public final LiveSlot error;

    public ErrorMessageTask(LiveSlotsFragment controller, LiveSlot error, int value) {
        this.value = value;
        this.controller = controller;
        this.error = error;
    }

    @Override
    public void run() {
        switch(this.value) {
            case 0: {
                LiveSlotsFragment fragment = this.controller;

                fragment.dialogSuppressed = false;
                fragment.showToast(fragment.getString(R.string.command_publish_failed, new Object[]{this.error.title}));
                fragment.requestSlotRefresh();
                break;
            }
            default: {
                LiveSlotsFragment fragment = this.controller;

                fragment.dialogSuppressed = false;
                fragment.showToast(fragment.getString(R.string.assistant_command_send_failed, new Object[]{this.error.title}));
                fragment.requestSlotRefresh();
                break;
            }
        }

    }
}
