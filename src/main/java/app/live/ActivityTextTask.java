package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.R;

/**
 * Kind 7: checks one room link in the background and hands the answer to the go-live screen, where
 * only the answer of the latest check (its generation) is shown.
 */
public final class ActivityTextTask implements Runnable {
    public final BroadcastConfigActivity activity;
    public final String text;
    public final int generation;
    public final int kind;

    public ActivityTextTask(BroadcastConfigActivity activity, String text, int generation, int kind) {
        this.activity = activity;
        this.text = text;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        boolean passed;
        String message;
        try {
            ResolvedRoom room = activity.scriptChecker.check(text);
            passed = true;
            message = activity.getString(R.string.bc_room_found,
                    room.ownerNickname.isEmpty() ? room.webRid : room.ownerNickname);
        } catch (ServiceException e) {
            passed = false;
            message = e.detail == null || e.detail.isEmpty() ? e.getMessage() : e.detail;
        }
        boolean checkPassed = passed;
        String checkMessage = message == null ? "" : message;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed() || generation != activity.checkGeneration) {
                return;
            }
            activity.checkPassed = checkPassed;
            activity.checkMessage = checkMessage;
            activity.updateCheckViews();
        });
    }
}
