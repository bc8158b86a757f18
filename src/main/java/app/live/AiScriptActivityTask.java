/*
 * Runs one of several actions on an AiScriptActivity, chosen by the integer kind fixed at
 * construction. Kind 0 calls refreshState, kind 2 finishes the activity, and kind 3 calls
 * onActionClicked(true). Kind 1 decides how to react to the current entitlement attempt. Kind 4
 * re-renders only when the tracker's state is 3. Any other kind refreshes the submit buttons, but
 * only while the state is 5 and no text update is in progress.
 */
package app.live;

import app.util.EnumOrdinals;
import com.obtaza.ailive.AiScriptActivity;


public final class AiScriptActivityTask implements Runnable {
    public final int kind;
    public final AiScriptActivity activity;

    public AiScriptActivityTask(AiScriptActivity aiScriptActivity, int i) {
        this.kind = i;
        this.activity = aiScriptActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        AiScriptActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.refreshState();
                break;
            case 1:
                RecoveryTracker tracker = activity.state;
                Entitlement attempt = tracker.attempt;
                ValueBox scriptBox;
                String script;
                // The script falls back to the empty string when there is no attempt or the
                // attempt has no script box, so the dialogs below never receive null.
                if (attempt != null && (scriptBox = attempt.scriptBox) != null) {
                    script = (String) scriptBox.value;
                } else {
                    script = "";
                }
                FileCacheEntry slot = activity.stateHolder;
                // With no holder, sub is null and classifyAccount receives null.
                SubscriptionStatus sub = slot == null ? null : (SubscriptionStatus) slot.detail;
                // The reason starts at 5. An attempt that was not skipped and whose reason is
                // "duration_insufficient" sets 2 without consulting the account. Otherwise a
                // nonzero classification replaces 5, and 0 keeps 5.
                int reason = 5;
                if (attempt != null && !attempt.skipped && "duration_insufficient".equals(attempt.reason)) {
                    reason = 2;
                } else {
                    int classified = tracker.classifyAccount(sub);
                    if (classified != 0) {
                        reason = classified;
                    }
                }
                // After mapping through EnumOrdinals.ordinal, 1 puts the script back into the
                // input and re-renders, and 2 and 3 show different error dialogs. Every other
                // value, including 0, opens the subscription dialog with the script.
                int actionKind = EnumOrdinals.ordinal(reason);
                if (actionKind == 1) {
                    activity.setInputText(script);
                    activity.renderState();
                } else if (actionKind == 2) {
                    activity.showErrorDialog("ACCOUNT_EXPIRED", activity.getString(2131886135));
                } else if (actionKind != 3) {
                    activity.showSubscriptionDialog(script, true, true);
                } else {
                    activity.showErrorDialog("ACCOUNT_NOT_ACTIVATED", activity.getString(2131886136));
                }
                break;
            case 2:
                activity.finish();
                break;
            case 3:
                activity.onActionClicked(true);
                break;
            case 4:
                if (activity.state.currentState() == 3) {
                    activity.renderState();
                    break;
                }
                break;
            default:
                if (!activity.updatingText && activity.state.currentState() == 5) {
                    ViewUtils.updateSubmitButtons(activity.rootView, ViewUtils.textOrEmpty(activity.scriptInput), activity.busy);
                    break;
                }
                break;
        }
    }
}
