/*
 * Deferred call into either a foreground service or an activity, picked by kind, which each
 * constructor fixes at 0 or 1. Kind 0 hands the stored request to processRequest with a fixed 0 as
 * its fifth argument. Kind 1 submits through the activity's responseMapper and posts the outcome
 * back with runOnUiThread, either as a success task or as a failure code from
 * ErrorCodes.handleAuthFailure.
 */
package app.live;

import auth.ErrorCodes;

import android.content.ContextWrapper;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.ReferenceScriptActivity;

public final class DeferredServiceTask implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final int requestId;
    public final String deviceId;
    public final String sessionKey;
    public final String message;
    public final int code;
    public final String extra;

    public DeferredServiceTask(AssistantForegroundService service, int requestId, String deviceId,
                               String sessionKey, String message, int code, String extra) {
        this.kind = 0;
        this.context = service;
        this.requestId = requestId;
        this.deviceId = deviceId;
        this.sessionKey = sessionKey;
        this.message = message;
        this.code = code;
        this.extra = extra;
    }

    /**
     * Both forms share the same fields; this constructor stores its arguments in them under other
     * meanings, which run unpacks into local names in the default branch.
     */
    public DeferredServiceTask(ReferenceScriptActivity activity, String deviceId, String extra,
                               String message, int code, String slotId, int requestId) {
        this.kind = 1;
        this.context = activity;
        this.deviceId = deviceId;
        this.sessionKey = extra;
        this.message = message;
        this.requestId = code;
        this.extra = slotId;
        this.code = requestId;
    }

    @Override
    public void run() {
        // Kind 0 comes only from the service constructor and any other kind only from the activity
        // constructor, so each cast matches the context that was stored.
        switch (kind) {
            case 0 -> {
                AssistantForegroundService service = (AssistantForegroundService) context;
                service.processRequest(requestId, deviceId, sessionKey, message, 0, code, extra);
            }
            default -> {
                ReferenceScriptActivity activity = (ReferenceScriptActivity) context;
                String profileId = deviceId;
                String cookie = sessionKey;
                String target = message;
                int streamId = requestId;
                String switchId = extra;
                int result = code;
                // On success a ReferenceScriptTask3 carrying result and profileId is posted to the
                // UI thread.
                try {
                    activity.responseMapper.submit(streamId, activity.backendUrl, profileId,
                            activity.liveSlotId, cookie, target, switchId);
                    activity.runOnUiThread(new ReferenceScriptTask3(activity, result, profileId));
                } catch (ApiException2 e) {
                    int failureCode = ErrorCodes.handleAuthFailure(
                            activity, activity.session, activity.backendUrl, e, target,
                            null, new ReferenceScriptRunnable(activity, 1));
                    activity.runOnUiThread(new ReferenceScriptResultTask(activity,
                            result, failureCode, e, 0));
                }
            }
        }
    }
}
