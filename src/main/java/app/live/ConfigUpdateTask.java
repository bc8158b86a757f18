package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

/**
 * Mode 0 writes text into linkInput. Other modes finish a request, skipped if the activity is
 * finishing or destroyed: clear requestPending, refresh the controls and show the text.
 */
public final class ConfigUpdateTask implements Runnable {
  public final int mode;
  public final BroadcastConfigActivity activity;
  public final String text;

  public ConfigUpdateTask(BroadcastConfigActivity activity, String text, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.text = text;
  }

  @Override
  public final void run() {
    int mode = this.mode;
    String text = this.text;
    BroadcastConfigActivity activity = this.activity;
    switch (mode) {
      case 0:
        activity.linkInput.setText(text);
        return;
      default:
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.requestPending = false;
        activity.refreshControls();
        activity.showResult(text);
        return;
    }
  }
}
