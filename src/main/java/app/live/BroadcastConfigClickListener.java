/*
 * Dispatches every click on the broadcast configuration screen through one listener, choosing the
 * action by the integer passed at construction. Most actions forward a fixed argument to a method
 * of the held activity, such as a mode, role, platform or toggle value. The start action checks
 * the activity's closing, busy and submitting state, warns with a toast when playback would be
 * silent, then sends the configuration payload through a RequestBuilder with a BroadcastCallbacks
 * handler. Other actions paste clipboard text into the link field or open the ignore list screen.
 */
package app.live;

import android.content.ClipboardManager;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.IgnoreListActivity;

import okhttp3.OkHttpClient;

/** Lambda implementation for BroadcastConfigActivity click handlers. */
public final class BroadcastConfigClickListener implements android.view.View.OnClickListener {
    /**
     * Selects the branch of onClick; values 0 to 15 have their own case and any other value falls
     * to the default branch, which opens the ignore list in manual mode.
     */
    public final int actionId;
    public final com.obtaza.ailive.BroadcastConfigActivity activity;

    public BroadcastConfigClickListener(com.obtaza.ailive.BroadcastConfigActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionId) {
            case 0: {
                BroadcastConfigActivity activity = this.activity;
                int i = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity.finish();
                return;
            }
            case 1: {
                BroadcastConfigActivity activity2 = this.activity;
                int i2 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity2.selectMode("single");
                return;
            }
            case 2: {
                BroadcastConfigActivity activity3 = this.activity;
                int i3 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity3.selectMode("dual");
                return;
            }
            case 3: {
                BroadcastConfigActivity activity4 = this.activity;
                int i4 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity4.selectRole("host");
                return;
            }
            case 4: {
                BroadcastConfigActivity activity5 = this.activity;
                int i5 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity5.selectRole("assistant");
                return;
            }
            case 5: {
                // Cases 5 and 6 pass the activity's own card views, so one handler method serves
                // whichever of the two cards was tapped.
                this.activity.onCardSelected(this.activity.primaryCard);
                return;
            }
            case 6: {
                this.activity.onCardSelected(this.activity.secondaryCard);
                return;
            }
            case 7: {
                final BroadcastConfigActivity activity6 = this.activity;
                // Start is ignored while the screen is closing or the activity reports busy, so
                // taps during teardown or other work do nothing.
                if (!activity6.closing && !activity6.isBusy()) {
                    TimedEntry activeEntry = activity6.activeEntry;
                    // An active entry of kind 3 also blocks starting; with no active entry at all
                    // the start goes ahead.
                    if (activeEntry == null || activeEntry.kind != 3) {
                        // Warn when the media stream is muted or at zero volume
                        boolean silent = false;
                        // The volume check is best effort: any Throwable from the audio service
                        // leaves silent false, so a failed check never stops the start.
                        try {
                            AudioManager am = (AudioManager) activity6.getApplicationContext().getSystemService(AudioManager.class);
                            if (am != null) {
                                Integer minVolume = null;
                                // getStreamMinVolume exists only from API 28; on older releases
                                // the minimum is passed to computePercent as null.
                                if (Build.VERSION.SDK_INT >= 28) {
                                    minVolume = Integer.valueOf(am.getStreamMinVolume(3));
                                }
                                Integer volumePercent = LiveHelpers.computePercent(am.getStreamVolume(3), minVolume, am.getStreamMaxVolume(3));
                                Boolean isMuted = Boolean.valueOf(am.isStreamMute(3));
                                // Counts as silent when the stream reports muted or its computed
                                // percent is exactly 0; a null percent on its own does not count
                                // as silent.
                                silent = Boolean.TRUE.equals(isMuted) || (volumePercent != null && volumePercent.intValue() == 0);
                            }
                        } catch (Throwable ignored) {
                        }
                        // The warning is only a toast; the start continues below in either case.
                        if (silent) {
                            Toast.makeText(activity6, 2131888064, 1).show();
                        }
                        // The submitting flag stops a second request while one is in flight, and a
                        // mandatory update redirect takes precedence over starting.
                        if (!activity6.submitting && !UpdateGateCallbacks.redirectToMandatoryUpdate(activity6)) {
                            // Set before the request is built so a tap arriving during submission
                            // sees it; the button is also disabled and relabelled while the
                            // request runs.
                            activity6.submitting = true;
                            activity6.startButton.setEnabled(false);
                            activity6.startButton.setText(2131887752);
                            // Falls back to the shared default client when the activity has none
                            // yet and stores it, so later starts reuse the same client.
                            if (activity6.httpClient == null) {
                                activity6.httpClient = HttpClientFactory.defaultClient;
                            }
                            OkHttpClient client = activity6.httpClient;
                            String backendUrl = activity6.backendUrl;
                            RequestBuilder request = new RequestBuilder(activity6, client, backendUrl);
                            // BroadcastCallbacks receives the activity so the outcome of the
                            // request can update this screen.
                            request.submit(activity6.configPayload, new BroadcastCallbacks(activity6));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 8: {
                BroadcastConfigActivity activity7 = this.activity;
                int i6 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity7.finish();
                return;
            }
            case 9: {
                BroadcastConfigActivity activity8 = this.activity;
                int i7 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                // Reads the first item of the primary clip, coerced to text and trimmed; a missing
                // service, clip, item or text at any step leaves content empty.
                ClipboardManager clipboardManager = (ClipboardManager) activity8.getSystemService("clipboard");
                String content = "";
                if (clipboardManager != null && clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip() != null && clipboardManager.getPrimaryClip().getItemCount() > 0) {
                    CharSequence text = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(activity8);
                    if (text != null) {
                        content = text.toString().trim();
                    }
                }
                // Empty or whitespace-only clipboard text shows a toast and leaves the link field
                // unchanged.
                if (content.isEmpty()) {
                    Toast.makeText(activity8, 2131886718, 0).show();
                    return;
                }
                activity8.linkInput.setText(content);
                // Moves the cursor to the end of the pasted text.
                activity8.linkInput.setSelection(content.length());
                return;
            }
            case 10: {
                BroadcastConfigActivity activity9 = this.activity;
                int i8 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity9.selectPlatform(Platform.DOUYIN);
                return;
            }
            case 11: {
                BroadcastConfigActivity activity10 = this.activity;
                int i9 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity10.selectPlatform(Platform.WECHAT_CHANNELS);
                return;
            }
            case 12: {
                BroadcastConfigActivity activity11 = this.activity;
                int i10 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity11.onToggle(false);
                return;
            }
            case 13: {
                BroadcastConfigActivity activity12 = this.activity;
                int i11 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity12.onToggle(false);
                return;
            }
            case 14: {
                BroadcastConfigActivity activity13 = this.activity;
                int i12 = com.obtaza.ailive.BroadcastConfigActivity.DEFAULT_STATE;
                activity13.onToggle(true);
                return;
            }
            case 15:
                // Opens the ignore list for the platform currently selected on the activity, with
                // a null mode.
                this.activity.startActivity(IgnoreListActivity.createIntent(this.activity, this.activity.platform, null, this.activity.backendUrl));
                return;
            default:
                // Any unlisted action id opens the ignore list for a fixed platform in manual
                // mode, regardless of which platform is currently selected.
                this.activity.startActivity(IgnoreListActivity.createIntent(this.activity, Platform.DOUYIN, "manual", this.activity.backendUrl));
                return;
        }
    }
}
