/*
 * Runs one job on the broadcast config screen, chosen by the action code. Code 0 reloads the
 * config and refreshes status and live state. Code 1 polls status at once, code 2 starts a script
 * check in the background, code 3 opens the welcome prompts screen and code 4 finishes the
 * activity. Any other code fetches quota. All state is read from and written to the activity's
 * fields. The quota branch blocks on a service call and hands the status back through
 * runOnUiThread with a DispatchRunnable of code 6.
 */
package app.live;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import app.dispatch.DispatchRunnable;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.WelcomePromptsActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class BroadcastConfigTask2 implements Runnable {
    public final int action;

    public final BroadcastConfigActivity activity;

    public BroadcastConfigTask2(BroadcastConfigActivity broadcastConfigActivity, int i) {
        this.action = i;
        this.activity = broadcastConfigActivity;
    }

    @Override

    public final void run() {
        BroadcastConfigActivity activity = this.activity;
        switch (this.action) {
            case 0 -> {
                activity.reloadConfig();
                activity.updateStatusViews();
                activity.refreshLiveState();
            }
            case 1 -> {
                // Polling is skipped while the screen is finishing, polling is off or a request is
                // pending. Removing the queued pollRunnable first makes this poll replace the
                // scheduled one rather than run alongside it.
                if (!activity.isFinishing() && activity.pollingEnabled && !activity.isRequestPending()) {
                    activity.mainHandler.removeCallbacks(activity.pollRunnable);
                    activity.pollStatus();
                    activity.updateStatusViews();
                }
            }
            case 2 -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    ExecutorService executor = activity.backgroundExecutor;
                    // A check needs a live executor, an input field and an idle upload state;
                    // otherwise nothing is started.
                    if (executor != null && !executor.isShutdown() && activity.scriptInput != null && !activity.uploadState.isBusy()) {
                        String script = activity.scriptText;
                        if (script != null && !script.isEmpty()) {
                            // The checker is created lazily, once, on the first run that has
                            // non-empty script text.
                            if (activity.scriptChecker == null) {
                                activity.scriptChecker = new RetryingFetcher(activity, activity.checkClient, activity.checkSettings, activity.backendUrl, activity.scriptText);
                            }
                            // The input is trimmed and passed through extractUrl, and null becomes
                            // the empty string, so an input with no match is treated as empty
                            // text.
                            String normalized = DouyinUrlExtractor.extractUrl(activity.scriptInput.getText().toString().trim());
                            String text = normalized == null ? "" : normalized.trim();
                            // Only start a new check when the text actually changed
                            if (!text.equals(activity.lastCheckedText)) {
                                activity.lastCheckedText = text;
                                activity.checkPassed = false;
                                activity.checkMessage = "";
                                // Each new check bumps checkGeneration and passes the new value to
                                // the DispatchTask (code 7). Empty text still resets the check
                                // state and views but starts no task.
                                int generation = ++activity.checkGeneration;
                                activity.updateCheckViews();
                                if (!text.isEmpty()) {
                                    try {
                                        activity.backgroundExecutor.execute(new DispatchTask(activity, text, generation, 7));
                                    } catch (RejectedExecutionException e) {
                                        // Clearing lastCheckedText makes the same text count as
                                        // changed on the next run, so a rejected submission is
                                        // tried again then instead of being suppressed.
                                        activity.lastCheckedText = "";
                                    }
                                }
                            }
                        }
                    }
                }
            }
            case 3 -> {
                if (!activity.closing && activity.welcomePrompts != null && !activity.liveSlotId.isEmpty()) {
                    AccountProfile profile = activity.accountProfile;
                    AccessState access = null;
                    if (profile != null) {
                        // Access is allowed only when the profile is enabled and not expired.
                        // Member or admin is passed as the third flag, and feature 2 must also be
                        // present.
                        access = new AccessState(profile.enabled && !profile.expired, profile.suspended, profile.member || profile.admin, profile.features);
                    }
                    if (access != null && access.allowed && !access.suspended && ((FeatureSet) access.features).has(2)) {
                        ActivityResultLauncher<Intent> launcher = activity.welcomePromptsLauncher;
                        ArrayList prompts = activity.welcomePrompts;
                        SyncOptions config = activity.syncOptions;
                        // The prompts are copied into a new ArrayList for the intent. The
                        // default-text extra comes from syncOptions.label and the max-chars extra
                        // from syncOptions.timeoutSeconds.
                        launcher.launch(new Intent(activity, WelcomePromptsActivity.class)
                                .putExtra("com.obtaza.ailive.extra.WELCOME_PROMPTS_BACKEND_URL", activity.backendUrl)
                                .putExtra("com.obtaza.ailive.extra.WELCOME_PROMPTS_LIVE_SLOT_ID", activity.liveSlotId)
                                .putStringArrayListExtra("com.obtaza.ailive.extra.WELCOME_PROMPTS", new ArrayList<>(prompts))
                                .putExtra("com.obtaza.ailive.extra.WELCOME_PROMPTS_DEFAULT_TEXT", config.label)
                                .putExtra("com.obtaza.ailive.extra.WELCOME_PROMPTS_MAX_CHARS", config.timeoutSeconds));
                    }
                }
            }
            case 4 -> activity.finish();
            default -> {
                QuotaStatus status;
                try {
                    ResultPair result = activity.quotaService.fetchQuota(activity.backendUrl, activity.scriptText, activity.slotKey);
                    QuotaInfo info = (QuotaInfo) result.second;
                    // A null QuotaInfo counts as a balance of 0; result.first is passed through as
                    // the second argument.
                    status = AppUtils.toQuotaStatus(info == null ? 0L : info.balance, result.first);
                } catch (ProcessingException e) {
                    // On ProcessingException the status is built from a null balance and 3600L, so
                    // the UI still receives a status.
                    status = AppUtils.toQuotaStatus(null, 3600L);
                }
                activity.runOnUiThread(new DispatchRunnable(activity, 6, status));
            }
        }
    }
}
