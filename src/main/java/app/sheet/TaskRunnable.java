/*
 * Runs one of many small deferred actions, chosen by type, on a target whose expected class
 * differs per case. If the target does not match its case, the cast throws ClassCastException.
 * Most cases call one method or finish a screen. Case 7 shows a one-shot session-expired dialog.
 * Case 15 fetches a config and then posts the UI update. Case 17 is a blocking audio-capture loop
 * that stops on error, on a length cap or on sustained quiet. Its failure paths post a new
 * TaskRunnable of type 19 to the voice-clone screen's UI thread, which resets that screen.
 */
package app.sheet;

import androidx.appcompat.app.AlertDialog;

import app.live.ActionClickListener4;
import app.live.ActivityHelper;
import app.live.AudioCapture;
import app.live.AudioUtils;
import auth.ErrorCodes;
import app.live.BaseAssistantActivity;
import app.live.CancelableDialog;
import app.live.ChannelsCollector;
import app.live.DeferredCallback;
import app.live.GaplessLedger;
import app.live.LinkImportConfig;
import app.live.LiveHelpers;
import app.live.LoginCallback;
import app.live.PlatformEventRelay;
import app.live.PlaybackAttemptLedger;
import app.live.UiUpdateTask;
import app.live.VoiceSlotsFragment;
import app.live.WebHost;

import android.app.Dialog;
import android.media.AudioRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.AuthorizationGuideActivity;
import com.obtaza.ailive.ChannelBroadcastActivity;
import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.ChannelIssueCodesActivity;
import com.obtaza.ailive.ChannelLiveSessionsActivity;
import com.obtaza.ailive.LinkImportPasteActivity;
import com.obtaza.ailive.LiveSlotNewActivity;
import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.VoiceCloneActivity;

import androidx.appcompat.app.AppCompatActivity;

/** Runnable that dispatches on {@code type} to one of several posted tasks. */
public final class TaskRunnable implements Runnable {
    /**
     * Only 4 through 24 have a case; any other value makes run return without doing anything.
     */
    public final int type;
    /**
     * For example, type 16 needs a LoginCallback, and types 19 and 20 need a PlaybackAttemptLedger
     * whose period field holds the screen.
     */
    public final Object target;

    public TaskRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 4:
                AssistantForegroundService assistantForegroundService = ((PlatformEventRelay) this.target).service;
                // Posts under the key sentinel_exhausted, using a message string resolved by the
                // service itself.
                assistantForegroundService.postStatus("sentinel_exhausted", assistantForegroundService.getString(2131887638));
                return;
            case 5:
                ErrorCodes.clearActiveIdentity((String) this.target);
                return;
            case 6:
                AuthorizationGuideActivity authorizationGuideActivity = (AuthorizationGuideActivity) this.target;
                if (authorizationGuideActivity.isFinishing()) {
                    return;
                }
                // If battery optimizations still apply, nothing is done and the scheduled refresh
                // is left in place.
                if (ActivityHelper.isIgnoringBatteryOptimizations(authorizationGuideActivity)) {
                    // refreshRunnable is removed before the refresh, so it cannot run again afterwards.
                    authorizationGuideActivity.mainHandler.removeCallbacks(authorizationGuideActivity.refreshRunnable);
                    authorizationGuideActivity.refreshPermissionState();
                    return;
                }
                return;
            case 7:
                BaseAssistantActivity baseAssistantActivity = (BaseAssistantActivity) this.target;
                // sessionExpiredShown makes this one-shot: the first run on a live activity sets
                // it, so repeated posts show at most one dialog.
                if (!baseAssistantActivity.isFinishing() && !baseAssistantActivity.isDestroyed() && !baseAssistantActivity.sessionExpiredShown) {
                    baseAssistantActivity.sessionExpiredShown = true;
                    baseAssistantActivity.getApplicationContext().getSharedPreferences("channel_admin_session", 0).edit().clear().apply();
                    // The shared session is nulled while holding LiveHelpers.lock, after the
                    // stored session preferences are cleared with apply.
                    synchronized (LiveHelpers.lock) {
                        LiveHelpers.currentSession = null;
                    }
                    View dialogView = LayoutInflater.from(baseAssistantActivity).inflate(2131558480, null, false);
                    AlertDialog.Builder collectorHandler = new AlertDialog.Builder(baseAssistantActivity);
                    collectorHandler.setView(dialogView);
                    // With setCancelable(false), back presses and outside taps cannot dismiss the
                    // dialog. The button listener gets the activity, selector 4 and the dialog.
                    collectorHandler.setCancelable(false);
                    Dialog dialog = collectorHandler.create();
                    // The transparent background is set only when a window exists.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    dialogView.findViewById(2131362485).setOnClickListener(new ActionClickListener4(baseAssistantActivity, 4, dialog));
                    dialog.show();
                    return;
                }
                return;
            case 8:
                ChannelBroadcastActivity channelBroadcastActivity = (ChannelBroadcastActivity) this.target;
                channelBroadcastActivity.checkScrollLoadMore();
                return;
            case 9:
                ChannelCustomersActivity channelCustomersActivity = (ChannelCustomersActivity) this.target;
                channelCustomersActivity.loadCustomers(1);
                return;
            case 10:
                ChannelIssueCodesActivity channelIssueCodesActivity = (ChannelIssueCodesActivity) this.target;
                channelIssueCodesActivity.refreshIssueCodes();
                return;
            case 11:
                ChannelLiveSessionsActivity channelLiveSessionsActivity = (ChannelLiveSessionsActivity) this.target;
                channelLiveSessionsActivity.maybeLoadMore();
                return;
            case 12:
                ((GaplessLedger) this.target).persistNow();
                return;
            case 13:
                ((CancelableDialog) this.target).dismiss();
                return;
            case 14:
                ((LinkImportPasteActivity) this.target).finish();
                return;
            case 15:
                LiveSlotNewActivity liveSlotNewActivity = (LiveSlotNewActivity) this.target;
                // Fetches synchronously on the current thread; a null config leaves the screen
                // unchanged.
                LinkImportConfig config = LinkImportConfig.fetch(liveSlotNewActivity.getApplicationContext(), liveSlotNewActivity.backend, liveSlotNewActivity.backendUrl);
                if (config != null) {
                    boolean isAiScriptEnabled = ActivityHelper.isScriptEnabled(liveSlotNewActivity.getApplicationContext(), liveSlotNewActivity.backendUrl);
                    boolean isFreeEnabled = ActivityHelper.isScriptFree(liveSlotNewActivity.getApplicationContext(), liveSlotNewActivity.backendUrl);
                    // The fetched config and both script flags are handed to the UI thread rather
                    // than applied here.
                    liveSlotNewActivity.runOnUiThread(new UiUpdateTask(liveSlotNewActivity, config, isAiScriptEnabled, isFreeEnabled, 0));
                    return;
                }
                return;
            case 16:
                LoginActivity loginActivity = ((LoginCallback) this.target).activity;
                // Navigation is skipped when the login screen is already finishing or destroyed.
                if (loginActivity.isFinishing() || loginActivity.isDestroyed()) {
                    return;
                }
                LoginActivity.openMainAndFinish(loginActivity);
                return;
            case 17:
                AudioCapture audioCapture = (AudioCapture) this.target;
                // One 3200-byte buffer is reused for every read; only its first read bytes are
                // valid on each pass.
                byte[] chunk = new byte[3200];
                // Blocks the calling thread until recording turns false or an exit below is
                // reached.
                while (audioCapture.recording) {
                    try {
                        AudioRecord audioRecord = audioCapture.recorder;
                        // A null recorder ends the loop quietly, without notifying the listener.
                        if (audioRecord == null) {
                            return;
                        }
                        int read = audioRecord.read(chunk, 0, 3200);
                        // AudioRecord signals errors with negative counts. Capture stops with
                        // reason 0, and type 19 is posted so the screen resets.
                        if (read < 0) {
                            audioCapture.stopRecording(0);
                            PlaybackAttemptLedger failedListener = audioCapture.listener;
                            if (failedListener != null) {
                                ((VoiceCloneActivity) failedListener.period).runOnUiThread(new TaskRunnable(19, failedListener));
                                return;
                            }
                            return;
                        }
                        // An empty read appends nothing, and the loop checks recording again.
                        if (read == 0) {
                            continue;
                        } else {
                            int size;
                            // Rechecking recording under the lock drops a chunk that was read
                            // after a concurrent stop. The buffer size is taken under the same
                            // lock, so it includes this chunk.
                            synchronized (audioCapture.lock) {
                                if (!audioCapture.recording) {
                                    return;
                                }
                                audioCapture.buffer.write(chunk, 0, read);
                                size = audioCapture.buffer.size();
                            }
                            // The total length comes from the whole buffer; chunkDurationMs below
                            // covers only this read.
                            long totalDurationMs = AudioUtils.pcmDurationMillis(size);
                            // Peak amplitude of the 16-bit little-endian samples in this chunk.
                            int peak = 0;
                            for (int index = 0; index + 1 < read; index += 2) {
                                // Bytes 0x34, 0x12 give 0x1234 = 4660. Bytes 0x00, 0x80 give
                                // -32768, whose absolute value is 32768.
                                short sample = (short) (((short) ((chunk[index + 1] & 255) << 8)) | (chunk[index] & 255));
                                if (Math.abs((int) sample) > peak) {
                                    peak = Math.abs((int) sample);
                                }
                            }
                            // Normalizes to 0..1; a peak of 16384 gives 0.5, and 32768 gives 1.0.
                            float min = Math.min(1.0f, peak / 32768.0f);
                            long chunkDurationMs = AudioUtils.pcmDurationMillis(read);
                            PlaybackAttemptLedger progressListener = audioCapture.listener;
                            // Progress with the running total is posted to the UI thread for every
                            // non-empty chunk.
                            if (progressListener != null) {
                                ((VoiceCloneActivity) progressListener.period).runOnUiThread(new DeferredCallback(progressListener, totalDurationMs, 1));
                            }
                            // Caps capture at 30000 ms before any quiet check runs. The reason is
                            // 1 if stopping is already set, otherwise 2.
                            if (totalDurationMs >= 30000) {
                                audioCapture.stopRecording(audioCapture.stopping ? 1 : 2);
                                return;
                            }
                            // level keeps the loudest normalized peak seen so far in this capture.
                            if (min > audioCapture.level) {
                                audioCapture.level = min;
                            }
                            // stopping latches true the first time a chunk reaches 0.05, and this
                            // loop never clears it.
                            if (min >= 0.05f) {
                                audioCapture.stopping = true;
                            }
                            // Until the latch is set, startedAt stays 0, so a quiet lead-in never
                            // ends the capture.
                            if (!audioCapture.stopping) {
                                audioCapture.startedAt = 0L;
                            } else {
                                // After the latch, a chunk counts as quiet below max(level × 0.12,
                                // 0.01). For example, level 0.5 gives 0.06: a 0.03 peak adds to
                                // startedAt, while a 0.08 peak resets it.
                                if (min >= Math.max(audioCapture.level * 0.12f, 0.01f)) {
                                    audioCapture.startedAt = 0L;
                                } else {
                                    audioCapture.startedAt = Math.max(0L, chunkDurationMs) + audioCapture.startedAt;
                                    // Stops with reason 3 after 1500 ms of consecutive quiet, but
                                    // only once at least 3000 ms has been buffered.
                                    if (audioCapture.startedAt >= 1500 && totalDurationMs >= 3000) {
                                        audioCapture.stopRecording(3);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        // Any RuntimeException in the read or in processing is handled like a
                        // negative read.
                        audioCapture.stopRecording(0);
                        PlaybackAttemptLedger errorListener = audioCapture.listener;
                        if (errorListener != null) {
                            ((VoiceCloneActivity) errorListener.period).runOnUiThread(new TaskRunnable(19, errorListener));
                            return;
                        }
                        return;
                    }
                }
                return;
            case 18:
                ((VoiceCloneActivity) this.target).finish();
                return;
            case 19:
                VoiceCloneActivity voiceCloneActivity = (VoiceCloneActivity) ((PlaybackAttemptLedger) this.target).period;
                // Posted by case 17's failure paths. It clears the screen's recording flag and
                // capture, then restores the status text, full button opacity, a status message
                // and the controls.
                voiceCloneActivity.recording = false;
                voiceCloneActivity.capture = null;
                voiceCloneActivity.resetRecordingState();
                voiceCloneActivity.recordStatusText.setText(2131888277);
                voiceCloneActivity.recordButton.setAlpha(1.0f);
                voiceCloneActivity.showStatus(voiceCloneActivity.getString(2131888204), true);
                voiceCloneActivity.refreshControls();
                return;
            case 20:
                ((VoiceSlotsFragment) ((PlaybackAttemptLedger) this.target).period).setStatus("", false);
                return;
            case 21:
                ((ChannelsCollector) this.target).stop();
                return;
            case 22:
                WebHost wxChannelsWebView = (WebHost) this.target;
                // Loads the login page only when not logged in and a WebView exists; otherwise
                // does nothing.
                if (!wxChannelsWebView.loggedIn) {
                    WebView webView = wxChannelsWebView.webView;
                    if (webView != null) {
                        webView.loadUrl("https://channels.weixin.qq.com/login.html");
                        return;
                    }
                    return;
                }
                return;
            case 23:
                EditText editText = (EditText) this.target;
                ActivityHelper.focusAndShowKeyboard(editText);
                return;
            case 24:
                ((AppCompatActivity) this.target).invalidateOptionsMenu();
                return;
        }
    }
}
