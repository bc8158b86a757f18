package app.sheet;

import androidx.appcompat.app.AlertDialog;
import app.livecollector.CollectorHandler;
import app.livecollector.FontFetchResult;

import ui.widget.ClearTextDelegate;
import ui.widget.DialogDismissListener;

import ui.drag.DragHelper;

import app.live.AccountInfo;
import app.live.ActionClickListener4;
import app.live.ActivityHelper;
import app.live.AudioCapture;
import app.live.AudioUtils;
import app.live.AuthFailurePolicy;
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
import app.live.WxChannelsWebView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.os.Trace;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.emoji2.text.o_2;
import androidx.lifecycle.B_2;
import androidx.lifecycle.t_2;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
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
import com.obtaza.ailive.WelcomePromptsActivity;

import compat.LoaderCallback;

import font.TypefaceLoader;

import ui.app.AlertParams;
import androidx.appcompat.app.AppCompatActivity;

import java.nio.MappedByteBuffer;

import util.MediaTypes;

/** Runnable that dispatches on {@code type} to one of several posted tasks. */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; target must be the class that branch casts to, or run throws
     * ClassCastException.
     */
    public final int type;
    public final Object target;

    public TaskRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Builds a typeface and metadata from the fetched font and reports onLoaded to m, or onFailed
     * for any Throwable raised along the way. Calls a afterwards on both paths. Returns without
     * reporting when m is already null.
     */
    private final void loadEmojiMetadata() {
        o_2 emojiLoader = (o_2) this.target;
        synchronized (emojiLoader.i) {
            if (emojiLoader.m == null) {
                return;
            }
        }
        try {
            FontFetchResult fontFetchResult = emojiLoader.b();
            int resultCode = fontFetchResult.resultCode;
            if (resultCode == 2) {
                // Waits for any current holder of the lock before failing below.
                synchronized (emojiLoader.i) {
                }
            }
            // Every non-zero code, 2 included, ends in onFailed through the catch below.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            AccountInfo accountInfo;
            try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                Context context = emojiLoader.f;
                FontFetchResult[] fontFetchResults = {fontFetchResult};
                // The inner finally ends this section and the outer finally ends the buildTypeface
                // section, so begins and ends stay paired even when something throws.
                LoaderCallback.beginSection("TypefaceCompat.createFromFontInfo");
                Typeface typeface;
                try {
                    typeface = TypefaceLoader.impl.createFromFontInfo(context, fontFetchResults, 0);
                } finally {
                    Trace.endSection();
                }
                MappedByteBuffer buffer = MediaTypes.mapFile(emojiLoader.f, fontFetchResult.uri);
                // A null mapping or typeface becomes a failure instead of reaching the callback.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    accountInfo = new AccountInfo(typeface, MediaTypes.readMetadata(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            // m is read again under the lock instead of reusing the earlier check, and a null
            // callback is skipped.
            synchronized (emojiLoader.i) {
                LoaderCallback callback = emojiLoader.m;
                if (callback != null) {
                    callback.onLoaded(accountInfo);
                }
            }
            emojiLoader.a();
        } catch (Throwable e) {
            synchronized (emojiLoader.i) {
                LoaderCallback callback = emojiLoader.m;
                if (callback != null) {
                    callback.onFailed(e);
                }
            }
            emojiLoader.a();
        }
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // posted is cleared first, so scheduleUpdate can post this task again from inside
                // this run.
                SheetAnimator sheetAnimator = (SheetAnimator) this.target;
                sheetAnimator.posted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) sheetAnimator.behavior;
                DragHelper dragHelper = sideSheetBehavior.i;
                // While the drag helper is still settling, the task reschedules itself with the
                // same pending state. Once settling ends and h is 2, r receives that state.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    sheetAnimator.scheduleUpdate(sheetAnimator.pendingState);
                    return;
                } else {
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.r(sheetAnimator.pendingState);
                        return;
                    }
                    return;
                }
            case 1:
                ((ClearTextDelegate) this.target).animateIcon(true);
                return;
            case 2:
                DialogDismissListener dialogDismissListener = (DialogDismissListener) this.target;
                boolean isPopupShowing = dialogDismissListener.autoCompleteView.isPopupShowing();
                dialogDismissListener.setEndIconChecked(isPopupShowing);
                dialogDismissListener.popupWasShowing = isPopupShowing;
                return;
            case 3:
                ((TextInputLayout) this.target).i.requestLayout();
                return;
            case 4:
                AssistantForegroundService assistantForegroundService = ((PlatformEventRelay) this.target).service;
                assistantForegroundService.postStatus("sentinel_exhausted", assistantForegroundService.getString(2131887638));
                return;
            case 5:
                AuthFailurePolicy.clearActiveIdentity((String) this.target);
                return;
            case 6:
                AuthorizationGuideActivity authorizationGuideActivity = (AuthorizationGuideActivity) this.target;
                if (authorizationGuideActivity.isFinishing()) {
                    return;
                }
                if (ActivityHelper.isIgnoringBatteryOptimizations(authorizationGuideActivity)) {
                    // pollRunnable is removed before proceed, so it cannot run again afterwards.
                    authorizationGuideActivity.handler.removeCallbacks(authorizationGuideActivity.pollRunnable);
                    authorizationGuideActivity.proceed();
                    return;
                }
                return;
            case 7:
                BaseAssistantActivity baseAssistantActivity = (BaseAssistantActivity) this.target;
                // sessionExpiredShown is set before anything else, so later posts do not show a
                // second dialog.
                if (!baseAssistantActivity.isFinishing() && !baseAssistantActivity.isDestroyed() && !baseAssistantActivity.sessionExpiredShown) {
                    baseAssistantActivity.sessionExpiredShown = true;
                    // The session is dropped from prefs and from memory before the dialog appears;
                    // currentSession is cleared under LiveHelpers.lock.
                    baseAssistantActivity.getApplicationContext().getSharedPreferences("channel_admin_session", 0).edit().clear().apply();
                    synchronized (LiveHelpers.lock) {
                        LiveHelpers.currentSession = null;
                    }
                    View dialogView = LayoutInflater.from(baseAssistantActivity).inflate(2131558480, null, false);
                    AlertDialog.Builder collectorHandler = new AlertDialog.Builder(baseAssistantActivity);
                    collectorHandler.setView(dialogView);
                    collectorHandler.setCancelable(false);
                    Dialog dialog = collectorHandler.create();
                    if (dialog.getWindow() != null) {
                        // A transparent window background leaves only the inflated layout visible.
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    dialogView.findViewById(2131362485).setOnClickListener(new ActionClickListener4(baseAssistantActivity, 4, dialog));
                    dialog.show();
                    return;
                }
                return;
            case 8:
                ChannelBroadcastActivity channelBroadcastActivity = (ChannelBroadcastActivity) this.target;
                channelBroadcastActivity.reload();
                return;
            case 9:
                ChannelCustomersActivity channelCustomersActivity = (ChannelCustomersActivity) this.target;
                channelCustomersActivity.loadPage(1);
                return;
            case 10:
                ChannelIssueCodesActivity channelIssueCodesActivity = (ChannelIssueCodesActivity) this.target;
                channelIssueCodesActivity.reload();
                return;
            case 11:
                ChannelLiveSessionsActivity channelLiveSessionsActivity = (ChannelLiveSessionsActivity) this.target;
                channelLiveSessionsActivity.reload();
                return;
            case 12:
                ((GaplessLedger) this.target).refresh();
                return;
            case 13:
                ((CancelableDialog) this.target).dismiss();
                return;
            case 14:
                ((LinkImportPasteActivity) this.target).finish();
                return;
            case 15:
                LiveSlotNewActivity liveSlotNewActivity = (LiveSlotNewActivity) this.target;
                // Nothing happens when fetch returns null; otherwise the config and both flags go
                // to the UI thread together.
                LinkImportConfig config = LinkImportConfig.fetch(liveSlotNewActivity.getApplicationContext(), liveSlotNewActivity.backend, liveSlotNewActivity.backendUrl);
                if (config != null) {
                    boolean isAiScriptEnabled = ActivityHelper.isScriptEnabled(liveSlotNewActivity.getApplicationContext(), liveSlotNewActivity.backendUrl);
                    boolean isFreeEnabled = ActivityHelper.isScriptFree(liveSlotNewActivity.getApplicationContext(), liveSlotNewActivity.backendUrl);
                    liveSlotNewActivity.runOnUiThread(new UiUpdateTask(liveSlotNewActivity, config, isAiScriptEnabled, isFreeEnabled, 0));
                    return;
                }
                return;
            case 16:
                LoginActivity loginActivity = ((LoginCallback) this.target).activity;
                // A finishing or destroyed login activity is skipped.
                if (loginActivity.isFinishing() || loginActivity.isDestroyed()) {
                    return;
                }
                LoginActivity.onLoginReady(loginActivity);
                return;
            case 17:
                AudioCapture audioCapture = (AudioCapture) this.target;
                // Each read takes at most 3200 bytes, which is 1600 16-bit samples.
                byte[] chunk = new byte[3200];
                while (audioCapture.recording) {
                    try {
                        AudioRecord audioRecord = audioCapture.recorder;
                        if (audioRecord == null) {
                            return;
                        }
                        int read = audioRecord.read(chunk, 0, 3200);
                        // A negative count is an AudioRecord error code: recording stops with code
                        // 0 and the UI is reset through type 19.
                        if (read < 0) {
                            audioCapture.stopRecording(0);
                            PlaybackAttemptLedger failedListener = audioCapture.listener;
                            if (failedListener != null) {
                                ((VoiceCloneActivity) failedListener.store).runOnUiThread(new TaskRunnable(19, failedListener));
                                return;
                            }
                            return;
                        }
                        if (read == 0) {
                            continue;
                        } else {
                            int size;
                            synchronized (audioCapture.lock) {
                                // recording is checked again under the lock, so no chunk is
                                // appended once it reads false there.
                                if (!audioCapture.recording) {
                                    return;
                                }
                                audioCapture.buffer.write(chunk, 0, read);
                                size = audioCapture.buffer.size();
                            }
                            long totalDurationMs = AudioUtils.pcmDurationMillis(size);
                            // Peak amplitude of the 16-bit little-endian samples in this chunk.
                            int peak = 0;
                            // The condition index + 1 < read drops a trailing odd byte.
                            for (int index = 0; index + 1 < read; index += 2) {
                                short sample = (short) (((short) ((chunk[index + 1] & 255) << 8)) | (chunk[index] & 255));
                                if (Math.abs((int) sample) > peak) {
                                    peak = Math.abs((int) sample);
                                }
                            }
                            // Normalized to 0..1: a peak of 16384 gives 0.5, and a sample of
                            // -32768 gives exactly 1.0.
                            float min = Math.min(1.0f, peak / 32768.0f);
                            long chunkDurationMs = AudioUtils.pcmDurationMillis(read);
                            PlaybackAttemptLedger progressListener = audioCapture.listener;
                            if (progressListener != null) {
                                ((VoiceCloneActivity) progressListener.store).runOnUiThread(new DeferredCallback(progressListener, totalDurationMs, 1));
                            }
                            // This caps the total at 30000 ms. The stop code is 1 if any chunk has
                            // reached 0.05, otherwise 2.
                            if (totalDurationMs >= 30000) {
                                audioCapture.stopRecording(audioCapture.stopping ? 1 : 2);
                                return;
                            }
                            // level holds the loudest chunk so far. It is updated before the quiet
                            // test, so a new loudest chunk never counts as quiet.
                            if (min > audioCapture.level) {
                                audioCapture.level = min;
                            }
                            if (min >= 0.05f) {
                                audioCapture.stopping = true;
                            }
                            // Until some chunk reaches 0.05, startedAt stays 0. After that it sums
                            // the length of consecutive quiet chunks and resets on a loud one.
                            // Quiet means below 12% of level, with a floor of 0.01; with level 0.5
                            // the limit is 0.06.
                            if (!audioCapture.stopping) {
                                audioCapture.startedAt = 0L;
                            } else {
                                if (min >= Math.max(audioCapture.level * 0.12f, 0.01f)) {
                                    audioCapture.startedAt = 0L;
                                } else {
                                    audioCapture.startedAt = Math.max(0L, chunkDurationMs) + audioCapture.startedAt;
                                    // Stops with code 3 after 1500 ms of continuous quiet, but
                                    // only once at least 3000 ms has been recorded.
                                    if (audioCapture.startedAt >= 1500 && totalDurationMs >= 3000) {
                                        audioCapture.stopRecording(3);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        audioCapture.stopRecording(0);
                        PlaybackAttemptLedger errorListener = audioCapture.listener;
                        if (errorListener != null) {
                            ((VoiceCloneActivity) errorListener.store).runOnUiThread(new TaskRunnable(19, errorListener));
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
                // Resets the recording UI on the activity held by the ledger; type 17 posts this
                // after a failure.
                VoiceCloneActivity voiceCloneActivity = (VoiceCloneActivity) ((PlaybackAttemptLedger) this.target).store;
                voiceCloneActivity.isRecording = false;
                voiceCloneActivity.currentRecording = null;
                voiceCloneActivity.resetRecordingState();
                voiceCloneActivity.recordStatusText.setText(2131888277);
                voiceCloneActivity.recordButton.setAlpha(1.0f);
                voiceCloneActivity.showStatus(voiceCloneActivity.getString(2131888204), true);
                voiceCloneActivity.refreshControls();
                return;
            case 20:
                ((VoiceSlotsFragment) ((PlaybackAttemptLedger) this.target).store).setStatus("", false);
                return;
            case 21:
                ((ChannelsCollector) this.target).stop();
                return;
            case 22:
                WxChannelsWebView wxChannelsWebView = (WxChannelsWebView) this.target;
                // The login page loads only while loggedIn is false and the web view exists.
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
            case 25:
                androidx.activity.k_2 reportTask = (androidx.activity.k_2) this.target;
                // The runnable is cleared after it runs, so a repeated post runs it at most once.
                Runnable runnable = reportTask.g;
                if (runnable != null) {
                    runnable.run();
                    reportTask.g = null;
                    return;
                }
                return;
            case 26:
                androidx.activity.m_2.b((androidx.activity.m_2) this.target);
                return;
            case 27:
                loadEmojiMetadata();
                return;
            default:
                // Every type not matched above, including negative ones, lands here; target must
                // be a B_2. ON_PAUSE is handled before the ON_STOP check because the pause step
                // can set h, which that check reads, so both events can fire in one run.
                B_2 processOwner = (B_2) this.target;
                t_2 registry = processOwner.k;
                int resumedCount = processOwner.g;
                if (resumedCount == 0) {
                    processOwner.h = true;
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (processOwner.f == 0 && processOwner.h) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP);
                    processOwner.i = true;
                    return;
                }
                return;
        }
    }
}
