/*
 * Routes results back into a BroadcastConfigActivity, with the branch chosen by the requestCode
 * given at construction. As a ResultLoader, load asks the LiveSessionClient for the ignored
 * accounts using the activity's apiBase and accountKey; BroadcastConfigRunnable builds one with
 * code 2 for this and passes it to fetchWithRetry. As an ActivityResultCallback, code 1 forwards a
 * settled start request, code 4 applies a welcome-prompts result, code 5 applies a voice choice,
 * and every other code treats the result as a picked channels account. Each branch reads and
 * writes the activity's fields directly and ends with the activity's own refresh and save methods.
 */
package app.live;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.R;

import java.util.ArrayList;

public final class BroadcastConfigResultHandler implements ResultLoader, ActivityResultCallback {
    /**
     * Selects the onActivityResult branch; load does not read it.
     */
    public final int requestCode;
    public final BroadcastConfigActivity activity;

    public BroadcastConfigResultHandler(BroadcastConfigActivity activity, int requestCode) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public Object load(LiveSessionClient client) throws ServiceException {
        BroadcastConfigActivity activity = this.activity;
        // The loaded value is returned as a plain Object, and the caller casts it to the type it
        // expects, as BroadcastConfigRunnable does with ChannelSelection.
        return client.loadIgnoredAccounts(activity.apiBase, activity.accountKey);
    }

    @Override
    public void onActivityResult(Object obj) {
        int i = requestCode;
        BroadcastConfigActivity this$0 = activity;
        // The type of obj depends on the code: a RetryingFetcher for 1, an ActivityResult for
        // every other code.
        switch (i) {
            case 1:
                // A go-live start settled (GoLiveStartController.onSettled); obj is its request.
                this$0.onStartSettled((RetryingFetcher) obj);
                return;
            case 4:
                ActivityResult result = (ActivityResult) obj;
                int i2 = BroadcastConfigActivity.DEFAULT_MODE;
                // -1 is Activity.RESULT_OK. The disabled flag wins over any list in the same
                // intent: the sync options go back to SyncOptions.DEFAULT and the prompts list
                // stays as it was.
                if (result.getResultCode() == -1 && result.getData() != null && result.getData().getBooleanExtra("com.obtaza.ailive.extra.WELCOME_PROMPTS_RESULT_DISABLED", false)) {
                    this$0.welcomeSyncOptions = SyncOptions.DEFAULT;
                    this$0.applyWelcomePrompts();
                    return;
                } else {
                    // getData is null-checked before the list is read, so a result with no intent
                    // falls through to the silent return.
                    ArrayList arrayList = result.getData() == null ? null : result.getData().getStringArrayListExtra("com.obtaza.ailive.extra.WELCOME_PROMPTS_RESULT");
                    if (result.getResultCode() == -1 && arrayList != null) {
                        // The revision is bumped before the list is replaced, and the list is
                        // copied into a new ArrayList rather than shared with the intent.
                        this$0.welcomePromptsRevision += 1;
                        this$0.welcomePrompts = new ArrayList(arrayList);
                        this$0.applyWelcomePrompts();
                        return;
                    }
                    // A cancelled result or a missing list leaves the prompts untouched.
                    return;
                }
            case 5:
                final BroadcastConfigActivity this$02 = activity;
                ActivityResult result2 = (ActivityResult) obj;
                int i3 = BroadcastConfigActivity.DEFAULT_MODE;
                Intent data2 = result2.getData();
                // Only an OK result that carries data is handled; anything else is ignored with no
                // message.
                if (result2.getResultCode() == -1 && data2 != null) {
                    String str2 = this$02.stationMode;
                    String roleExtra = data2.getStringExtra("voiceSelectionResultRole");
                    String str3 = this$02.currentRole;
                    String strB = roleExtra == null ? "" : roleExtra.trim();
                    // A missing or unknown role falls back to the activity's current role, and to
                    // host whenever that is not assistant. For example, extra "guest" with
                    // currentRole " assistant " gives assistant, and with currentRole null it
                    // gives host.
                    if (!"host".equals(strB) && !"assistant".equals(strB)) {
                        strB = "assistant".equals(str3 == null ? "" : str3.trim()) ? "assistant" : "host";
                    }
                    // The assistant role is only accepted on dual stations
                    String selectedRole = "dual".equals(str2 == null ? "" : str2.trim()) || !"assistant".equals(strB) ? strB : null;
                    // Null here means assistant was asked for on a station that is not dual, and
                    // the choice is refused with an error message.
                    if (selectedRole == null) {
                        this$02.showMessage(this$02.getString(2131886632), true);
                        return;
                    }
                    String versionExtra = data2.getStringExtra("voiceSelectionResultVersionId");
                    final String strB2 = versionExtra == null ? "" : versionExtra.trim();
                    String labelExtra = data2.getStringExtra("voiceSelectionResultLabel");
                    final String strB3 = labelExtra == null ? "" : labelExtra.trim();
                    // An empty version id, or a result flagged as already saved, ends the handling
                    // with nothing applied.
                    if (strB2.isEmpty() || data2.getBooleanExtra("voiceSelectionResultSaved", false)) {
                        return;
                    }
                    // Without both an account key and an auth token no request can be built, so
                    // the user sees the refresh-failed message.
                    if (this$02.accountKey == null || this$02.accountKey.isEmpty() || this$02.authToken == null || this$02.authToken.isEmpty() || strB2.isEmpty()) {
                        this$02.showMessage(this$02.getString(R.string.assistant_refresh_failed), true);
                        return;
                    }
                    // A save already in flight blocks a second change, and this choice is dropped.
                    if (this$02.saving) {
                        this$02.showMessage(this$02.getString(R.string.broadcast_config_in_progress), true);
                        return;
                    }
                    final boolean equals3 = "assistant".equals(selectedRole);
                    boolean equals = "dual".equals(this$02.stationMode);
                    // The draft keeps the other role's voice from the activity and puts the new
                    // version id in the chosen role's slot. For example, role host with
                    // assistantVoiceId "a1" gives host = new id and assistant = "a1".
                    final String newHost = equals3 ? this$02.hostVoiceId : strB2;
                    final String newAssistant = equals3 ? strB2 : this$02.assistantVoiceId;
                    // The boolean passed is whether stationMode equals "dual" exactly, with no
                    // trimming.
                    final Credential draft = new Credential(2, newHost, newAssistant, equals);
                    final String updatedRole = equals3 ? "assistant" : "host";
                    // With an unusable draft or no live slot, the choice is applied and persisted
                    // locally only, and no request is started.
                    if (!draft.isUsable() || this$02.liveSlotId.isEmpty()) {
                        this$02.voiceRevision++;
                        if (equals3) {
                            this$02.assistantVoiceId = strB2;
                            this$02.assistantVoiceLabel = strB3;
                        } else {
                            this$02.hostVoiceId = strB2;
                            this$02.hostVoiceLabel = strB3;
                        }
                        // Both set flags are recomputed from the ids: an assistant voice counts as
                        // set only when it is non-empty and differs from the host voice.
                        this$02.hostVoiceSet = !this$02.hostVoiceId.isEmpty();
                        this$02.assistantVoiceSet = (this$02.assistantVoiceId.isEmpty() || this$02.assistantVoiceId.equals(this$02.hostVoiceId)) ? false : true;
                        // The views are refreshed and the save state updated before saveLocalState
                        // persists the new ids.
                        this$02.updateVoiceViews();
                        this$02.refreshVoiceSummary();
                        this$02.refreshRoleViews();
                        this$02.updateSaveState();
                        this$02.saveLocalState();
                        return;
                    }
                    // The credential is captured before startRequest so it can be stored as
                    // pendingRollback once the request starts.
                    final Credential previousUserModel = this$02.currentCredential();
                    // When startRequest returns false no request was started, and the activity's
                    // voice fields stay unchanged.
                    if (!AssistantRepository.startRequest(this$02.apiBase, this$02.accountKey, this$02.authToken, this$02.liveSlotId, updatedRole, strB3, draft)) {
                        this$02.showMessage(this$02.getString(R.string.config_save_failed), true);
                        return;
                    }
                    // The voice fields are not changed on this path; only pendingRollback and
                    // pendingRevision are set.
                    this$02.pendingRollback = previousUserModel;
                    TaskSnapshot state;
                    // AssistantRepository.current is read under AssistantRepository.lock, and its
                    // revision, taken right after startRequest, becomes pendingRevision.
                    synchronized (AssistantRepository.lock) {
                        state = AssistantRepository.current;
                    }
                    this$02.pendingRevision = state.revision;
                    return;
                }
                return;
            default:
                final BroadcastConfigActivity this$03 = activity;
                ActivityResult result3 = (ActivityResult) obj;
                int i4 = BroadcastConfigActivity.DEFAULT_MODE;
                if (result3.getResultCode() == -1 && result3.getData() != null) {
                    Intent intent = result3.getData();
                    final ChannelsAccount channelsAccountCreate = ChannelsAccount.create(intent.getStringExtra("result_finder_username"), intent.getStringExtra("result_nickname"));
                    // A null from ChannelsAccount.create leaves the activity untouched.
                    if (channelsAccountCreate != null) {
                        // Channel state is reset before the new account is stored, and the account
                        // is written to accountRepository under accountKey as well as kept in
                        // local state.
                        this$03.resetChannelState();
                        this$03.accountPending = false;
                        this$03.channelsAccount = channelsAccountCreate;
                        this$03.accountRepository.saveAccount(this$03.accountKey, channelsAccountCreate);
                        this$03.updateAccountView();
                        this$03.refreshChannelViews();
                        this$03.saveLocalState();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
