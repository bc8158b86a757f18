/*
 * Applies the result of an asynchronous script request to an AiScriptActivity, and is meant to run
 * once that work has finished. It clears the activity's busy flag. It drops the result if the
 * activity is ending or a newer request has started. Otherwise it stores the cache entry and feeds
 * the entitlement into the activity's RecoveryTracker. It then decides whether the attempt counts
 * as recovered and syncs flag state. Finally it either disables auto-start, runs the follow-up
 * callback, or reports a failed recovery.
 */
package app.live;

import com.obtaza.ailive.AiScriptActivity;

import java.util.Objects;

public final class AiScriptTask3 implements Runnable {
  public final AiScriptActivity activity;
  public final int requestId;
  /**
   * Stored on the activity as stateHolder once the request id still matches, even when the
   * generation check later fails.
   */
  public final FileCacheEntry outcome;
  /**
   * Generation captured when the request was made; a mismatch with activity.generation means the
   * result can never count as recovered.
   */
  public final int version;
  public final Entitlement state;
  /**
   * Selects the comparison mode: true compares request methods, false compares progress
   * descriptions and tracker stamps.
   */
  public final boolean force;
  /**
   * Runs only when the attempt is recovered and not disabled, after loading has ended.
   */
  public final Runnable after;

  public AiScriptTask3(AiScriptActivity activity, int requestId, FileCacheEntry outcome,
      int version, Entitlement state, boolean force, Runnable after) {
    this.activity = activity;
    this.requestId = requestId;
    this.outcome = outcome;
    this.version = version;
    this.state = state;
    this.force = force;
    this.after = after;
  }

  @Override
  public final void run() {
    Entitlement result = this.state;
    RequestBuilder response =
        result.request;
    AiScriptActivity activity = this.activity;
    RecoveryTracker attemptManager = activity.state;
    // Cleared before the early returns, so a discarded result still unlocks the activity.
    activity.busy = false;
    if (activity.isFinishing() || activity.isDestroyed()) return;
    // A different requestCounter means a newer request superseded this one; only loading ends, and
    // the tracker is left untouched.
    if (requestId != activity.requestCounter) {
      activity.endLoading();
      return;
    }
    activity.stateHolder = outcome;
    if (activity.generation != version) {
      attemptManager.onAttemptUpdated(result);
      activity.syncFlagState(result);
      Entitlement attempt = attemptManager.attempt;
      if (attempt != null && !attempt.active && "disabled".equals(attempt.status)) {
        activity.disableAutoStart();
      } else {
        activity.endLoading();
        activity.onRecoveryFailed();
      }
      return;
    }
    boolean recovered;
    if (force) {
      Entitlement attempt = attemptManager.attempt;
      // Captured before onAttemptUpdated replaces the attempt, so the comparison below is against
      // the previous attempt's method.
      String activeKind = attempt == null || attempt.request == null || !attempt.request.hasMethod()
          ? null : (String) attempt.request.method;
      attemptManager.onAttemptUpdated(result);
      if (response == null) {
        attemptManager.recovering = false;
        recovered = false;
      } else if ("processing".equals(response.url)) {
        recovered = false;
      } else if (response.hasMethod() && response.method != null
          && !response.method.equals(activeKind)) {
        attemptManager.recovering = false;
        recovered = false;
      } else recovered = true;
    } else {
      // The stamp is taken before the update; recovered is true only if stamp() still returns it
      // after onAttemptUpdated and any advance() call.
      int stamp = attemptManager.stamp();
      String oldProgress = RecoveryTracker.describeFull(attemptManager.attempt);
      String oldKind = RecoveryTracker.describeAttempt(attemptManager.attempt);
      attemptManager.onAttemptUpdated(result);
      String newProgress = RecoveryTracker.describeFull(result);
      if (!Objects.equals(oldProgress, newProgress)) {
        CachePolicy failedStart = result.startInfo;
        // True when start info sits in the "failed" slot with a host different from the response's
        // method.
        boolean otherFailedStart = failedStart != null && "failed".equals(failedStart.slot)
            && response != null && response.hasMethod() && !failedStart.host.equals(response.method);
        if (otherFailedStart || !Objects.equals(oldKind, RecoveryTracker.describeAttempt(result))) {
          attemptManager.recovering = false;
          // Remembers the other host so the tracker knows which start failed.
          if (otherFailedStart) attemptManager.failedStartId = (String) failedStart.host;
          recovered = false;
        } else {
          attemptManager.advance();
          recovered = attemptManager.stamp() == stamp;
        }
      } else recovered = attemptManager.stamp() == stamp;
    }
    activity.syncFlagState(result);
    Entitlement attempt = attemptManager.attempt;
    // Same disabled check as in the generation branch, made on the attempt after this update.
    boolean disabled =
        attempt != null && !attempt.active && "disabled".equals(attempt.status);
    if (disabled) activity.disableAutoStart();
    else {
      activity.endLoading();
      if (recovered) after.run();
      else activity.onRecoveryFailed();
    }
  }
}
