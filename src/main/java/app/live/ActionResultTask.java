/*
 * Routes a failed API call back to the screen that started it. Each of the three constructors
 * fixes `kind` and stores a screen, a request id, an error or dialog, a result code and a payload
 * in shared untyped fields, and `run` casts them back by kind. Kind 0 updates the AI script
 * screen's draft tracker, countdown and input. Kind 1 turns link import pick error codes into a
 * toast and then either reloads the views or restarts the import. Kind 2 makes the password dialog
 * non-busy and picks a message by error domain. Each branch first checks that the screen is still
 * alive or that the request id still matches.
 */
package app.live;

import android.widget.Toast;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.LinkImportPickActivity;

import app.dispatch.DispatchRunnable;
import app.sheet.SheetAnimator;

import org.json.JSONObject;

// Applies a failed request's result on the UI: kind 0 for AI scripts, 1 for link import picks, 2 for password changes.
public final class ActionResultTask
implements Runnable {
    /**
     * Selects the branch in `run`: 0 is the AI script path, 1 the link import pick path, and any
     * other value the profile password path; it is set only by the constructor that was used.
     */
    public final int kind;

    /**
     * The screen receiving the result: an `AiScriptActivity`, `LinkImportPickActivity` or
     * `ProfileFragment`, cast back in `run` according to `kind`.
     */
    public final Object target;

    /**
     * For kind 0 the value 3 means re-render only. For kinds 1 and 2 it must equal the screen's
     * current request id, or the result is dropped.
     */
    public final int requestId;

    /**
     * Holds the `ApiException2` for kinds 0 and 1, and the `CancelableDialog` for kind 2.
     */
    public final Object state;

    /**
     * Kind 0 compares it with `activity.generation` to spot a stale result. Kind 1 treats 3 as
     * refresh only, and kind 2 treats 2 as a fixed toast.
     */
    public final int resultCode;

    /**
     * For kind 0, the submitted input text that may be restored into the field. For kind 1, the
     * `DraftRecoveryStore` that supplies the local pick limit. For kind 2, the `ApiException3`
     * whose domain selects the message.
     */
    public final Object payload;

    /**
     * Kind 2 constructor: the argument order differs from the field order, so the dialog goes to
     * `state` and the exception to `payload`.
     */
    public ActionResultTask(ProfileFragment profileFragment, int n, CancelableDialog cancelableDialog, int n2, ApiException3 apiException3) {
        this.kind = 2;
        this.target = profileFragment;
        this.requestId = n;
        this.state = cancelableDialog;
        this.resultCode = n2;
        this.payload = apiException3;
    }

    /**
     * Kind 0 constructor: `n2` becomes `resultCode`, which `run` later compares with
     * `activity.generation`.
     */
    public ActionResultTask(AiScriptActivity aiScriptActivity, int n, ApiException2 apiException2, String string, int n2) {
        this.kind = 0;
        this.target = aiScriptActivity;
        this.requestId = n;
        this.state = apiException2;
        this.payload = string;
        this.resultCode = n2;
    }

    /**
     * Kind 1 constructor: the second int `n2` becomes `resultCode`, and the store goes to
     * `payload`.
     */
    public ActionResultTask(LinkImportPickActivity linkImportPickActivity, int n, int n2, ApiException2 apiException2, DraftRecoveryStore draftRecoveryStore) {
        this.kind = 1;
        this.target = linkImportPickActivity;
        this.requestId = n;
        this.resultCode = n2;
        this.state = apiException2;
        this.payload = draftRecoveryStore;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Starts at 2 because the `LINK_IMPORT_PICK_EMPTY` case breaks without assigning, which
        // leaves reason 2 and its matching message.
        int reason = 2;
        Object payload = this.payload;
        int resultCode = this.resultCode;
        Object state = this.state;
        int requestId = this.requestId;
        Object target = this.target;
        switch (kind) {
            case 0: {
                AiScriptActivity activity = (AiScriptActivity) target;
                RecoveryTracker tracker = activity.state;
                ApiException2 error = (ApiException2) state;
                int status = error.status;
                String input = (String) payload;
                // `busy` is cleared before the lifecycle check, so a result that arrives after
                // finish still releases the flag.
                activity.busy = false;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (requestId == 3) {
                        activity.renderState();
                    } else {
                        // A result whose `resultCode` no longer matches the activity generation is
                        // stale. It gets only draft cleanup and a refresh, never the 409-specific
                        // handling below.
                        boolean stale = activity.generation != resultCode;
                        String code = error.code;
                        // The disabled code is handled ahead of everything else, whether the
                        // result is stale or not.
                        if (code.equals("AI_SCRIPT_DISABLED")) {
                            activity.disableAutoStart();
                        } else if (stale) {
                            // Clears the draft on 409 or on any non-zero status below 500 outside
                            // 2xx. For example, 404 clears it, while 200, 0 and 503 keep it.
                            if (status == 409 || status != 0 && status < 500 && (status < 200 || status >= 300)) {
                                tracker.clearDraft();
                            }
                            activity.warningShown = false;
                            activity.countdownSeconds = null;
                            activity.refreshState();
                        } else if (status == 409) {
                            tracker.clearDraft();
                            activity.warningShown = false;
                            if (code.equals("AI_SCRIPT_CHARGE_CHANGED")) {
                                activity.renderState();
                                // Re-renders, then resubmits through `submitThen` with the same
                                // input wrapped in a `DispatchRunnable`.
                                activity.submitThen(false, new DispatchRunnable(activity, 1, input));
                            } else if (code.equals("GENERATION_IN_PROGRESS")) {
                                // With no `liveSlotId`, the tracker is switched to waiting on the
                                // server's generation. With one, only a toast is shown, using the
                                // title variant when `liveSlotTitle` is non-empty.
                                if (error.getBodyString("liveSlotId").isEmpty()) {
                                    String generationId = error.getBodyString("generationId");
                                    tracker.clearDraft();
                                    // The previous key is kept when the body has no generationId.
                                    if (generationId != null && !generationId.isEmpty()) {
                                        tracker.processingKey = generationId;
                                    }
                                    // `finished` false and `awaitingStart` true put the tracker
                                    // into its waiting state before `renderState` and
                                    // `refreshState` read it.
                                    tracker.finished = false;
                                    tracker.awaitingStart = true;
                                    activity.renderState();
                                    activity.refreshState();
                                } else {
                                    String slotTitle = error.getBodyString("liveSlotTitle");
                                    Toast.makeText(activity,
                                            slotTitle.isEmpty() ? activity.getString(2131887320)
                                            : activity.getString(2131887319, slotTitle), Toast.LENGTH_LONG).show();
                                    activity.renderState();
                                }
                            } else if (code.equals("AI_SCRIPT_DURATION_INSUFFICIENT")) {
                                JSONObject body = error.body;
                                // `countdownSeconds` becomes `availableSeconds` as a `Long`, or
                                // null when the body or key is missing or JSON null. For example,
                                // `{availableSeconds: 45}` gives 45L.
                                activity.countdownSeconds = (Long) (body != null && body.has("availableSeconds")
                                        && !body.isNull("availableSeconds")
                                        ? new ValueBox(Long.valueOf(body.optLong("availableSeconds", 0L)))
                                        : new ValueBox(null)).value;
                                activity.stateHolder = null;
                                // The input is restored unless the tracker reports state 3.
                                if (tracker.currentState() != 3) {
                                    activity.setInputText(input);
                                }
                                activity.refreshState();
                                // `activeIndex` is synced to `requestCounter` after the refresh.
                                activity.activeIndex = activity.requestCounter;
                            } else if (SubscriptionStatus.isTerminalState(code)) {
                                activity.showErrorDialog(code, error.getMessage());
                                activity.renderState();
                            } else {
                                activity.refreshState();
                            }
                        } else {
                            // Non-stale, non-409 errors use the same status rule without the
                            // explicit 409, so 400 or 403 clear the draft while 5xx and 0 keep it.
                            // The input comes back only when the tracker then reports state 5.
                            if (status != 0 && status < 500 && (status < 200 || status >= 300)) {
                                tracker.clearDraft();
                            }
                            if (tracker.currentState() == 5) {
                                activity.setInputText(input);
                            }
                            activity.warningShown = true;
                            // `warningShown` and `lastState` are set after any `clearDraft`, so
                            // they reflect the tracker's updated state.
                            activity.lastState = tracker.currentState();
                            activity.renderState();
                        }
                    }
                }
                return;
            }
            case 1: {
                LinkImportPickActivity activity = (LinkImportPickActivity) target;
                ApiException2 error = (ApiException2) state;
                DraftRecoveryStore store = (DraftRecoveryStore) payload;
                // Kind 1 ignores results for an older request id or a closing activity; `busy` is
                // cleared only for the matching request.
                if (requestId == activity.requestId && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.busy = false;
                    // `resultCode` 3 skips the message and only refreshes the views.
                    if (resultCode == 3) {
                        activity.refreshViews();
                    } else {
                        // The local limit comes from the store's primary `SheetAnimator`
                        // `pendingState`. It is used in the too-many message unless the server
                        // sends a positive `maxPick`.
                        int maxPick = ((SheetAnimator) store.primary).pendingState;
                        String code = error.code;
                        // Maps the error code to a reason index. Unknown codes get -1 and fall
                        // through to the generic network or error text.
                        switch (code) {
                            case "LINK_IMPORT_PICK_UNKNOWN_DEAL":
                                reason = 0;
                                break;
                            case "LINK_IMPORT_PICK_TOO_MANY":
                                reason = 1;
                                break;
                            case "LINK_IMPORT_PICK_EMPTY":
                                break;
                            case "LINK_IMPORT_DISABLED":
                                reason = 3;
                                break;
                            case "LINK_IMPORT_NOT_PICKING":
                                reason = 4;
                                break;
                            default:
                                reason = -1;
                                break;
                        }
                        String message;
                        switch (reason) {
                            case 0:
                                message = activity.getString(2131887169);
                                break;
                            case 1: {
                                String serverMax = error.getBodyString("maxPick");
                                try {
                                    // Whitespace is trimmed first, so a body value " 10 " gives
                                    // 10. A value of 0, a negative or a non-number keeps the local
                                    // limit.
                                    int parsed = Integer.parseInt(serverMax.trim());
                                    if (parsed > 0) {
                                        maxPick = parsed;
                                    }
                                } catch (NumberFormatException numberFormatException) {
                                    // keep the local limit
                                }
                                message = activity.getString(2131887168, Integer.valueOf(maxPick));
                                break;
                            }
                            case 2:
                                message = activity.getString(2131887157);
                                break;
                            case 3:
                                message = activity.getString(2131887206);
                                break;
                            case 4:
                                message = activity.getString(2131887163);
                                break;
                            default:
                                message = LiveHelpers.networkOrGenericError(activity, error);
                                break;
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        // Unknown deal, too many and not picking restart the import through
                        // `startImport`. Every other code, including empty and disabled, just
                        // refreshes the views.
                        if (!code.equals("LINK_IMPORT_NOT_PICKING") && !code.equals("LINK_IMPORT_PICK_UNKNOWN_DEAL")
                                && !code.equals("LINK_IMPORT_PICK_TOO_MANY")) {
                            activity.refreshViews();
                        } else {
                            activity.startImport();
                        }
                    }
                }
                return;
            }
            default: {
                ProfileFragment fragment = (ProfileFragment) target;
                CancelableDialog dialog = (CancelableDialog) state;
                ApiException3 error = (ApiException3) payload;
                // Kind 2 acts only if the dialog request id is still current, and the dialog is
                // made non-busy before any message is shown.
                if (requestId == fragment.dialogRequestId) {
                    fragment.setRedeemBusy(false, dialog);
                    // `resultCode` 2 shows a fixed message whatever the error.
                    if (resultCode == 2) {
                        fragment.showToast(fragment.getString(2131886753));
                    } else {
                        String code = error.domain;
                        // `error.domain` picks among three known codes. Anything else, including
                        // null, gets the default message, because the literal is the receiver of
                        // `equals`.
                        fragment.showToast("INVALID_PASSWORD".equals(code) ? fragment.getString(2131887749)
                                : "PASSWORD_SAME_VALUE".equals(code) ? fragment.getString(2131887744)
                                : "CURRENT_PASSWORD_INVALID".equals(code) ? fragment.getString(2131887738)
                                : fragment.getString(2131887739));
                    }
                }
                return;
            }
        }
    }
}
