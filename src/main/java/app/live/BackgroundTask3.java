/*
 * Runs one of two background network jobs and posts the outcome to the owning activity's UI
 * thread. The constructor fixes a mode: mode 0 creates a live slot from a pasted script for the
 * AI-script screen, and mode 1 creates a voice profile and uploads reference audio for voice
 * cloning. The fields are shared loosely between the modes, so run() casts each one back to the
 * type its matching constructor stored. Failures go through ErrorCodes.handleAuthFailure, and the
 * outcome it returns is handed to a runnable posted on the UI thread.
 */
package app.live;

import auth.ErrorCodes;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.VoiceCloneActivity;

import java.io.Serializable;
import java.util.UUID;

public final class BackgroundTask3 implements Runnable {
    public final AppCompatActivity target;
    public final int mode;

    public final String text;
    public final String text2;

    /**
     * Holds the title String in mode 0 and the audio byte array in mode 1, so each branch casts it
     * differently.
     */
    public final Serializable payload;
    /**
     * In mode 0 these two hold the topic and prompt strings. In mode 1 they hold the language
     * input and the cancel button.
     */
    public final Object field1;
    public final Object field2;

    public final CancelableDialog callback;
    /**
     * In mode 0 these hold the primary and secondary button tasks. In mode 1 they hold the picker
     * and the confirm button, and they are only passed on to the error runnable.
     */
    public final Object view1;
    public final Object view2;

    public BackgroundTask3(
            AiScriptActivity activity,
            String brief,
            String clientRequestId,
            String title,
            String topic,
            String prompt,
            CancelableDialog dialog,
            PlaybackTask3 primaryButton,
            AiScriptResetTask secondaryButton) {
        // Mode 0 stores the client request id in text2, so the same id reaches both the API call
        // and the dispatch task.
        this.mode = 0;
        this.target = activity;
        this.text = brief;
        this.text2 = clientRequestId;
        this.payload = title;
        this.field1 = topic;
        this.field2 = prompt;
        this.callback = dialog;
        this.view1 = primaryButton;
        this.view2 = secondaryButton;
    }

    public BackgroundTask3(
            VoiceCloneActivity activity,
            String referenceAudioToken,
            String label,
            byte[] audioBytes,
            CancelableDialog dialog,
            EditText languageInput,
            TextView cancelButton,
            TextView picker,
            TextView confirmButton) {
        // Mode 1 keeps the reference audio token in text and the label in text2.
        this.mode = 1;
        this.target = activity;
        this.text = referenceAudioToken;
        this.text2 = label;
        this.payload = audioBytes;
        this.callback = dialog;
        this.field1 = languageInput;
        this.field2 = cancelButton;
        this.view1 = picker;
        this.view2 = confirmButton;
    }

    @Override
    public final void run() {
        // Only mode 0 has its own case, so every other mode takes the voice-clone branch.
        switch (this.mode) {
            case 0: {
                AiScriptActivity activity = (AiScriptActivity) this.target;
                // The token is read once, so the auth-failure handler sees the same token that the
                // failed request used.
                String accessToken = activity.sessionStore.getToken();
                try {
                    LiveSlot result = activity.apiClient.createLiveSlot(activity.backendUrl, this.text,
                            accessToken, "pasted_script", this.text2, (String) this.payload, null,
                            (String) this.field1, (String) this.field2);
                    activity.runOnUiThread(new DispatchTask2(activity, this.callback, result, this.text2, 0));
                } catch (ApiException2 error) {
                    // Only ApiException2 is caught here. The error and the handler's outcome go to
                    // DispatchRunnable together with the two button tasks.
                    int outcome = ErrorCodes.handleAuthFailure(activity, activity.sessionStore, activity.backendUrl,
                            error, accessToken, null, new AiScriptActivityTask(activity, 2));
                    activity.runOnUiThread(new DispatchRunnable(activity, outcome, error,
                            (PlaybackTask3) this.view1, this.callback, (AiScriptResetTask) this.view2, 0));
                }
                return;
            }

            default: {
                VoiceCloneActivity activity = (VoiceCloneActivity) this.target;
                String referenceAudioToken = this.text;
                String label = this.text2;
                String accessToken = activity.authSession.getToken();
                Exception failure;
                try {
                    // The upload id and every request id are cached on the activity. A retry with
                    // the same reference audio reuses them, and it skips profile creation if a
                    // profile was already created.
                    String uploadId = activity.uploadId;
                    // A different reference audio invalidates every cached request id.
                    if (!referenceAudioToken.equals(activity.referenceToken)) {
                        uploadId = null;
                        activity.uploadId = null;
                        activity.referenceToken = referenceAudioToken;
                        activity.uploadRequestId = null;
                        activity.cloneRequest = null;
                        activity.submitRequestId = null;
                    }
                    if (uploadId == null) {
                        String uploadRequestId = activity.uploadRequestId;
                        if (uploadRequestId == null) {
                            // The id is stored before createProfile is called. If that call fails,
                            // the next attempt sends the same request id.
                            uploadRequestId = UUID.randomUUID().toString();
                            activity.uploadRequestId = uploadRequestId;
                        }
                        uploadId = activity.cloneApi.createProfile(activity.backendUrl, label, accessToken,
                                referenceAudioToken, uploadRequestId).id;
                        activity.uploadId = uploadId;
                    }
                    ServerAddress request = activity.cloneRequest;
                    if (request == null) {
                        // The clone request is built once with two fresh UUIDs and the label, and
                        // it is reused until the reference audio changes.
                        request = new ServerAddress(UUID.randomUUID().toString(), label,
                                UUID.randomUUID().toString(), false);
                        activity.cloneRequest = request;
                    }
                    String submitRequestId = activity.submitRequestId;
                    if (submitRequestId == null) {
                        submitRequestId = UUID.randomUUID().toString();
                        activity.submitRequestId = submitRequestId;
                    }
                    VoiceProfileClient cloneApi = activity.cloneApi;
                    String backendUrl = activity.backendUrl;
                    cloneApi.uploadReferenceVersion(backendUrl, label, uploadId, accessToken, (byte[]) this.payload,
                            request, submitRequestId);
                    // On success the method returns here, so the failure handling below runs only
                    // after a caught exception.
                    activity.runOnUiThread(new ActionRunnable4(activity, 14, this.callback));
                    return;
                } catch (VoiceServiceException | IllegalArgumentException error) {
                    failure = error;
                }
                int outcome = auth.ErrorCodes.handleAuthFailure(activity, activity.authSession, activity.backendUrl,
                        failure, accessToken, null, new app.sheet.TaskRunnable(18, activity));
                // When the handler returns 3, no error runnable is posted. Every other outcome is
                // passed to DeferredTask2 along with the failure and the four views.
                if (outcome != 3) {
                    activity.runOnUiThread(new DeferredTask2(activity, outcome, (EditText) this.field1,
                            (TextView) this.field2, (TextView) this.view1, (TextView) this.view2, failure, 2));
                }
                return;
            }
        }
    }
}
