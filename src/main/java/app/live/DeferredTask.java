/*
 * Runs one of six deferred steps chosen by mode, with five untyped slots holding that step's
 * arguments. Mode 0 refreshes dialog controls from shared flags, mode 1 checks a session, and mode
 * 2 acts on a room-link choice. Modes 3 and 4 and the default call backend APIs and hand their
 * results to follow-up tasks on the main thread. Failures are passed on as error-carrying tasks
 * rather than thrown.
 */
package app.live;

import auth.ErrorCodes;
import okhttp3.OkHttpClient;
import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.RegisterActivity;

import java.util.HashSet;
import java.util.regex.Pattern;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object argA;
    public final Object argB;
    public final Object argC;
    public final Object argD;
    public final Object argE;

    /**
     * Fixes mode 0. The two boolean arrays are single-slot flags shared with the caller and are
     * read again on each run.
     */
    public DeferredTask(View argA, boolean[] argB, EditText argC, boolean[] argD, CancelableDialog argE) {
        mode = 0;
        this.argA = argA;
        this.argB = argB;
        this.argC = argC;
        this.argD = argD;
        this.argE = argE;
    }

    /**
     * The third parameter fills argD and the fourth fills argC, so callers must pass values in
     * that crossed order.
     */
    public DeferredTask(Object argA, Object argB, Object argD, Object argC, Object argE, int mode) {
        this.mode = mode;
        this.argA = argA;
        this.argB = argB;
        this.argD = argD;
        this.argC = argC;
        this.argE = argE;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                View view = (View) argA;
                boolean[] hasInput = (boolean[]) argB;
                EditText input = (EditText) argC;
                boolean[] inProgress = (boolean[]) argD;
                CancelableDialog dialog = (CancelableDialog) argE;
                int i = AiScriptActivity.DEFAULT_MODE;

                boolean showExtra = hasInput[0];
                String text = ViewUtils.textOrEmpty(input);
                boolean isBusy = inProgress[0];

                // The background and the optional section both follow the hasInput flag.
                int bgResId = showExtra ? 2131231163 : 2131231193;
                view.findViewById(2131361917).setBackgroundResource(bgResId);
                ViewUtils.setOptionalVisibility(view, 2131361925, showExtra);
                // The send control is enabled only when no request is in progress and the text is
                // non-blank, so text made only of spaces keeps it disabled. The dialog can be
                // cancelled only while no request is in progress.
                view.findViewById(2131361923).setEnabled(!isBusy && !text.trim().isEmpty());
                dialog.setCancelable(!inProgress[0]);
                break;
            case 1:
                CommercialCredentialStore store = (CommercialCredentialStore) argA;
                TimedLabel session = (TimedLabel) argB;
                String label = (String) argD;
                Runnable pending = (Runnable) argC;
                Runnable fallback = (Runnable) argE;

                int sessionState;
                // Without a store or a session, the state defaults to 1, which leads to running
                // pending.
                if (store != null && session != null) {
                    sessionState = store.checkSession(session);
                } else {
                    sessionState = 1;
                }
                // State 2 records the label with the store's current token and posts fallback
                // through postWithActiveIdentity. Every other state runs pending when it is
                // present.
                if (sessionState == 2) {
                    if (store != null) {
                        ErrorCodes.storeIdentity(label, store.getToken());
                        ErrorCodes.postWithActiveIdentity(fallback);
                    }
                } else if (pending != null) {
                    pending.run();
                }
                break;
            case 2:
                BroadcastConfigActivity broadcastConfigActivity = (BroadcastConfigActivity) argA;
                AlertDialog dialogWindow = (AlertDialog) argB;
                String checkedLink = (String) argD;
                LinkCheckResult linkCheckResult = (LinkCheckResult) argC;
                String roomUrl = (String) argE;
                int i3 = BroadcastConfigActivity.REQUEST_CODE;
                // The dialog is dismissed first, and a non-empty checked link is added to the
                // recovery store's set before the room starts with roomUrl.
                dialogWindow.dismiss();
                DraftRecoveryStore draftRecoveryStore = broadcastConfigActivity.recoveryStore;
                if (!checkedLink.isEmpty()) {
                    ((HashSet) draftRecoveryStore.secondary).add(checkedLink);
                }
                Log.i("BroadcastConfig", "room_link_check chosen=start result=" + linkCheckResult);
                broadcastConfigActivity.startWithRoomLink(roomUrl);
                break;
            case 3:
                LiveSlotsFragment liveSlotsFragment = (LiveSlotsFragment) argA;
                String slotKey = (String) argB;
                LiveSlot draftContent = (LiveSlot) argD;
                String token = (String) argC;
                String slotValue = (String) argE;
                try {
                    // Success and failure each post a task through runOnMain. The failure task
                    // carries the message id returned by startSlotAction together with the error.
                    LiveSlot slots = liveSlotsFragment.slotRepository.copySlot(liveSlotsFragment.liveId, slotKey, draftContent.id, token, slotValue);
                    liveSlotsFragment.runOnMain(new ErrorMessageTask(liveSlotsFragment, slots, 0));
                    break;
                } catch (ApiException2 slotError) {
                    int slotActionMessage = liveSlotsFragment.startSlotAction(slotError, token);
                    liveSlotsFragment.runOnMain(new DispatchRunnable3(liveSlotsFragment, slotActionMessage, slotError, 2));
                    break;
                }
            case 4:
                RegisterActivity activity = (RegisterActivity) argA;
                String name = (String) argB;
                String password = (String) argD;
                String smsCode = (String) argC;
                String invite = (String) argE;
                Pattern pattern = RegisterActivity.PHONE_PATTERN;
                try {
                    // Registration sends device details taken from the activity. Success posts
                    // register step 0, and an ApiException3 posts ActionRunnable4 action 9 with
                    // the error.
                    DistributorInfo distributor = activity.accountApi.register(activity.backendUrl, name, password, smsCode, invite, DeviceProfile.fromContext(activity));
                    // The old session is cleared before the new token and its expiry are saved.
                    activity.credentialStore.clearSession();
                    activity.credentialStore.storeToken(distributor.key, distributor.token);
                    activity.runOnUiThread(new RegisterStepRunnable(activity, 0));
                } catch (ApiException3 e) {
                    activity.runOnUiThread(new ActionRunnable4(activity, 9, e));
                }
                return;
            default:
                ReferenceScriptLauncher referenceScriptLauncher = (ReferenceScriptLauncher) argA;
                OkHttpClient httpClient = (OkHttpClient) argB;
                String scriptInput = (String) argD;
                String accessToken = (String) argC;
                String candidateId = (String) argE;
                Handler mainHandler = referenceScriptLauncher.mainHandler;
                try {
                    // A new ApiClient3 wraps the given OkHttpClient for this call. On success, the
                    // kind 3 ActionTask receives generated as payload and candidateId as extra,
                    // which is the order openReferenceScript takes them.
                    ApiClient3 apiClient = new ApiClient3(httpClient);
                    String generated = apiClient.generateScript(referenceScriptLauncher.backendUrl, scriptInput, referenceScriptLauncher.slotId, accessToken, candidateId, referenceScriptLauncher.generationTag);
                    mainHandler.post(new ActionTask(referenceScriptLauncher, generated, candidateId, 3));
                } catch (ApiException2 generateError) {
                    Activity hostActivity = referenceScriptLauncher.activity;
                    CommercialCredentialStore credentialStore = referenceScriptLauncher.session;
                    String backendUrl = referenceScriptLauncher.backendUrl;
                    // On failure the auth handler runs first, with an ActivityRestarter as its
                    // follow-up, and its result is posted with the error as DispatchTask action
                    // 23.
                    int authResult = ErrorCodes.handleAuthFailure(hostActivity, credentialStore, backendUrl, generateError, accessToken, null, new ActivityRestarter(hostActivity, 0));
                    mainHandler.post(new DispatchTask(referenceScriptLauncher, generateError, authResult, 23));
                }
                return;
        }
    }
}
