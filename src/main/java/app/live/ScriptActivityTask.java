/*
 * Delivers a failed script request to a ReferenceScriptActivity. The result is discarded when its
 * token no longer equals requestCounter or when the activity is finishing. Kind 0 handles a failed
 * poll. Other kinds show a long toast with slot error text built from the response.
 */
package app.live;

import android.widget.Toast;

import com.obtaza.ailive.R;
import com.obtaza.ailive.ReferenceScriptActivity;

public final class ScriptActivityTask implements Runnable {
  public final int kind;
  public final ReferenceScriptActivity activity;
  public final int token;
  public final ApiException2 response;

  public ScriptActivityTask(ReferenceScriptActivity activity, int token, ApiException2 response, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.token = token;
    this.response = response;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        ReferenceScriptActivity activity = this.activity;
        // The token check drops the outcome of a request that a newer one has superseded.
        if (token != activity.requestCounter.get() || activity.isFinishing()) return;
        // A 404 clears the pending script and stops. Other errors retry every 2 s until
        // retryCount reaches 5.
        if (response.status == 404) {
          ViewUtils.clearPendingScript(activity, (String) activity.account.method,
              activity.liveSlotId);
          activity.enterWaitState();
        } else if (++activity.retryCount >= 5) {
          activity.enterWaitState();
        } else activity.resetPollTimer(2_000L);
        return;
      }
      default: {
        ReferenceScriptActivity activity = this.activity;
        if (token != activity.requestCounter.get() || activity.isFinishing()) {
          return;
        }

        Toast.makeText(activity, activity.getString(R.string.script_live_slot_error_toast, LiveHelpers.liveSlotErrorText(activity, this.response)), Toast.LENGTH_LONG).show();
        return;
      }
    }
  }
}
