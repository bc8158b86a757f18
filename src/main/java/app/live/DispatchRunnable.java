/*
 * Runs one of five jobs chosen by kind, reading its inputs from untyped fields that each
 * constructor fills and casting them back per case. Kind 0 reacts to an API error on an
 * AiScriptActivity, kind 1 applies a room link check result, kind 2 fetches slots for a
 * LiveStatusFragment, kind 3 pastes a script into a slot, creating the slot first if needed, and
 * any other kind calls the voice catalogue for a VoiceSlotsFragment. Kinds 2, 3 and the default
 * make their calls inline and post results back with runOnUi or runOnUiThread, while kinds 0 and 1
 * update the activity directly. The int code is tested in kinds 0 and 1 and forwarded to result
 * tasks elsewhere.
 */
package app.live;

import auth.ErrorCodes;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.livecollector.CollectorHandler;
import app.sheet.TaskRunnable;
import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.SlotPasteActivity;

import java.util.HashMap;

public final class DispatchRunnable implements Runnable {
    /**
     * Must match the types stored by the chosen constructor, otherwise run throws
     * ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int code;
    public final Object fourth;

    /**
     * Fixes kind to 2, so the slot fetch is the only job this constructor can start.
     */
    public DispatchRunnable(LiveStatusFragment controller, String key, String token, TaskRunnable onLoaded, int code, MessageText message) {
        this.kind = 2;
        this.owner = controller;
        this.first = key;
        this.second = token;
        this.third = onLoaded;
        this.code = code;
        this.fourth = message;
    }

    /**
     * Takes code before the object arguments; the next constructor takes it after them, with
     * string-typed first, second and fourth.
     */
    public DispatchRunnable(AppCompatActivity activity, int code, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.code = code;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public DispatchRunnable(Object owner, String first, String second, Object third, String fourth, int code, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AiScriptActivity activity = (AiScriptActivity) this.owner;
                ApiException2 error = (ApiException2) this.first;
                PlaybackTask3 retry = (PlaybackTask3) this.second;
                CancelableDialog dialog = (CancelableDialog) this.third;
                AiScriptResetTask reset = (AiScriptResetTask) this.fourth;
                // Cleared before the finishing check, so busy is reset even when the activity is
                // closing or code is 3.
                activity.busy = false;
                if (!activity.isFinishing() && !activity.isDestroyed() && this.code != 3) {
                    activity.renderState();
                    String errorCode = error.code;
                    // A taken title clears pendingTitle and reruns the retry task immediately.
                    if (errorCode.equals("LIVE_SLOT_TITLE_TAKEN")) {
                        activity.pendingTitle = null;
                        retry.run();
                    } else if (errorCode.equals("AI_SCRIPT_DISABLED")) {
                        dialog.dismiss();
                        activity.disableAutoStart();
                    } else if (errorCode.equals("AI_SCRIPT_ALREADY_CONSUMED") && !error.getBodyString("liveSlotId").isEmpty()) {
                        activity.pendingTitle = null;
                        activity.saveCandidate();
                        dialog.dismiss();
                        activity.openSlotsTab(error.getBodyString("liveSlotId"), "");
                    } else if (!errorCode.equals("AI_SCRIPT_NOT_READY") && !errorCode.equals("AI_SCRIPT_NOT_FOUND")
                            && !errorCode.equals("AI_SCRIPT_ALREADY_CONSUMED")) {
                        reset.run();
                        Toast.makeText(activity, activity.getString(2131887417, LiveHelpers.liveSlotErrorText(activity, error)), Toast.LENGTH_LONG).show();
                    } else {
                        activity.pendingTitle = null;
                        dialog.dismiss();
                        activity.refreshState();
                    }
                }
                return;
            }
            case 1: {
                BroadcastConfigActivity activity = (BroadcastConfigActivity) this.owner;
                NamedPayload payload = (NamedPayload) this.first;
                String detail = (String) this.second;
                String input = (String) this.third;
                String link = (String) this.fourth;
                // Results of superseded checks are ignored.
                if (!activity.isFinishing() && !activity.isDestroyed() && this.code == activity.roomCheckGeneration) {
                    // A null payload means the query failed; NONE_RESULT is applied but not
                    // cached.
                    if (payload == null) {
                        Log.w("BroadcastConfig", "room_link_check skipped reason=query_failed detail=" + detail);
                        activity.applyRoomLinkStatus(input, link, LinkCheckResult.NONE_RESULT);
                    } else {
                        LinkCheckResult status = payload.payload;
                        ValueBox cache = activity.roomLinkCache;
                        // Status is cached by link only when the link is non-empty; the status is
                        // applied either way.
                        if (!link.isEmpty()) {
                            ((HashMap) cache.value).put(link, status);
                        }
                        activity.applyRoomLinkStatus(input, link, status);
                    }
                }
                return;
            }
            case 2: {
                LiveStatusFragment controller = (LiveStatusFragment) this.owner;
                String key = (String) this.first;
                String token = (String) this.second;
                TaskRunnable onLoaded = (TaskRunnable) this.third;
                MessageText message = (MessageText) this.fourth;
                try {
                    // Blocking call; onLoaded runs only on success, before the result is wrapped
                    // with code and message and posted through runOnUi.
                    DecodedSlotsPayload result = controller.roomParser.fetchSlots(controller.userId, key, token);
                    onLoaded.run();
                    controller.runOnUi(new TaskRunnable2(controller, this.code, message, new DraftRecoveryStore(result.json, 0, result), 14));
                } catch (ApiException2 failure) {
                    // Taken from the failure code before auth handling, then passed to the failure
                    // update.
                    boolean networkError = "NETWORK_ERROR".equals(failure.code);
                    DeferredCallTask onRetry = new DeferredCallTask(controller, 0);
                    Context context = controller.getContext();
                    int outcome;
                    // Without a context, or when isAdded() is false, outcome 4 is used and a failure is
                    // always posted.
                    if (context != null && controller.isAdded()) {
                        outcome = ErrorCodes.handleAuthFailure(context, controller.storage, controller.userId, failure, token, onRetry,
                                new DeferredCallTask(controller, 1));
                    } else {
                        outcome = 4;
                    }
                    // Outcomes 1 and 3 suppress the failure update; every other outcome posts
                    // DeferredUpdate2 with the code and networkError.
                    if (outcome != 1 && outcome != 3) {
                        controller.runOnUi(new DeferredUpdate2(controller, this.code, networkError, 0));
                    }
                }
                return;
            }
            case 3: {
                SlotPasteActivity activity = (SlotPasteActivity) this.owner;
                String channel = (String) this.first;
                String content = (String) this.second;
                String title = (String) this.third;
                String extra = (String) this.fourth;
                // Read once before the try, so the auth handler is given the same token the failed
                // call used.
                String token = activity.draftStore.getToken();
                ApiException2 failure;
                try {
                    String slotId = activity.slotId;
                    int index = activity.remoteRevision;
                    int total = activity.referenceVersion;
                    // A slot is created first when none exists yet.
                    if (slotId.isEmpty()) {
                        // With no slot, one is created and fetched for its status and count, which
                        // replace the activity's values; the new id is posted to the UI before
                        // pasting.
                        slotId = activity.draftRepository.createLiveSlot(activity.backendUrl, channel, token, "pasted_script", content,
                                activity.sourceLabel, null, null, null).id;
                        RequestConfig details = activity.draftRepository.fetchSlot(activity.backendUrl, channel, slotId, token);
                        index = details.status;
                        total = details.count;
                        activity.runOnUiThread(new ResultRunnable(activity, slotId, index, total, 7));
                    }
                    RequestConfig result = activity.draftRepository.pasteScript(activity.backendUrl, channel, slotId, token, index, total, content,
                            title, extra);
                    // Success posts the result with code and returns, so the failure handling
                    // below runs only after an ApiException2.
                    activity.runOnUiThread(new DispatchTask(activity, this.code, result, 24));
                    return;
                } catch (ApiException2 caught) {
                    failure = caught;
                }
                // Any of the three calls can fail into here; no retry task is given, and unlike
                // kind 2 the outcome is posted whatever its value, together with the failure.
                int outcome = ErrorCodes.handleAuthFailure(activity, activity.draftStore, activity.backendUrl, failure, token, null,
                        new SlotPasteTask(activity, 1));
                activity.runOnUiThread(new ResultRunnable(activity, this.code, outcome, failure, 6));
                return;
            }
            default: {
                VoiceSlotsFragment fragment = (VoiceSlotsFragment) this.owner;
                String channel = (String) this.first;
                String voiceName = (String) this.second;
                CloneVoice voice = (CloneVoice) this.third;
                String label = (String) this.fourth;
                String token = fragment.accountInfo.getToken();
                // The returned holder's target carries the exception, if any; the holder is posted
                // either way unless handleError returns 1 or 3.
                CollectorHandler outcome = InsetsUtils.invokeAndClassify(fragment.catalogRepo, fragment.merchantId, channel, voiceName, token);
                Exception failure = (Exception) outcome.target;
                if (failure != null) {
                    // A ReconnectTask built with the voice and label is passed to handleError.
                    int handled = fragment.handleError(failure, token, new ReconnectTask(fragment, voice, label, 0));
                    if (handled == 3 || handled == 1) {
                        return;
                    }
                }
                fragment.runOnUiThread(new TaskRunnable2(fragment, this.code, outcome, label, 25));
                return;
            }
        }
    }
}
