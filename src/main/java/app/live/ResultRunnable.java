/*
 * Multiplexes thirteen callbacks (kinds 0 to 12) through one Runnable, reusing target, id, payload
 * and argument with a different meaning per kind. Most kinds apply a request's failure or result
 * to a screen, and they drop stale results by comparing id with a counter on the target. Kinds 0,
 * 5, 6, 8 and 10 also skip finishing activities. Kind 11 performs a blocking save of welcome
 * prompts, retries once after a 401, and then posts a kind 12 runnable through runOnUiThread to
 * show the outcome. Kinds 2, 3 and 8 are fixed by their dedicated constructors.
 */
package app.live;

import auth.ErrorCodes;

import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LinkImportPickActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.SlotPasteActivity;
import com.obtaza.ailive.StoreInfoActivity;
import com.obtaza.ailive.VoiceSelectionActivity;
import com.obtaza.ailive.WelcomePromptsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Runs one of several result callbacks, selected by {@code kind}. */
public final class ResultRunnable implements Runnable {

    public final Object target;
    public final int id;
    public final Object payload;
    public final int argument;
    public final int kind;

    /**
     * PlayerErrorListener uses this overload for kind 1, so id and argument then hold the
     * MediaPlayer what and extra codes.
     */
    public ResultRunnable(ContextWrapper activity, Object payload, int id, int argument, int kind) {
        this.target = activity;
        this.payload = payload;
        this.id = id;
        this.argument = argument;
        this.kind = kind;
    }

    /**
     * Fixes kind 3, with id as the request id, payload as the socket and argument as the trigger
     * id.
     */
    public ResultRunnable(SocketListener service, int requestId, WebSocket script, int triggerId, String preview) {
        this.kind = 3;
        this.target = service;
        this.id = requestId;
        this.payload = script;
        this.argument = triggerId;
    }

    /**
     * Fixes kind 2, where triggerId lands in id and callbackId in argument, the reverse of the
     * kind 3 order.
     */
    public ResultRunnable(SocketListener key, WebSocket script, int triggerId, int callbackId, String preview) {
        this.kind = 2;
        this.target = key;
        this.payload = script;
        this.id = triggerId;
        this.argument = callbackId;
    }

    /**
     * Fixes kind 8 with the revision value stored in argument and the exception as payload.
     */
    public ResultRunnable(StoreInfoActivity owner, int requestId, int revision, ApiException2 exception, boolean ignored) {
        this.kind = 8;
        this.target = owner;
        this.id = requestId;
        this.argument = revision;
        this.payload = exception;
    }

    public ResultRunnable(Object target, int id, int argument, Exception exception, int kind) {
        this.kind = kind;
        this.target = target;
        this.id = id;
        this.argument = argument;
        this.payload = exception;
    }

    /**
     * Kind 11 builds its kind 12 follow-up through this overload, because its arguments are an
     * activity, an int, a ConstraintSpec and two ints.
     */
    public ResultRunnable(Object target, int id, Object payload, int argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.id = id;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Fallback message text for kinds 9 and 10 when the error's own message is blank.
        String errorText = "\u672a\u77e5\u9519\u8bef";
        switch (kind) {
            case 0:
                AiScriptActivity scriptActivity = (AiScriptActivity)target;
                int requestId = id;
                int option = argument;
                ApiException2 exception = (ApiException2)payload;
                // A result is applied only for the latest request on a live activity, and an
                // option of 3 skips it entirely.
                if (requestId == scriptActivity.requestCounter
                        && !scriptActivity.isFinishing() && !scriptActivity.isDestroyed() && option != 3) {
                    if (exception.code.equals("AI_SCRIPT_DISABLED")) {
                        scriptActivity.disableAutoStart();
                    } else {
                        RecoveryTracker recoveryTracker = scriptActivity.state;
                        // retryPending is set only when no attempt is recorded. The status text is
                        // written first, and then the screen is rendered and the next poll
                        // scheduled.
                        if (recoveryTracker.attempt == null) {
                            recoveryTracker.retryPending = true;
                        }
                        ((android.widget.TextView)scriptActivity.rootView.findViewById(R.id.ai_script_status)).setText(scriptActivity.getString(R.string.ai_redeem_summary_error, LiveHelpers.networkOrGenericError(scriptActivity, exception)));
                        scriptActivity.renderState();
                        scriptActivity.schedulePoll();
                    }
                }
                break;
            case 1:
                AssistantForegroundService assistantForegroundService = (AssistantForegroundService)target;
                AudioTrackInfo audioTrackInfo = (AudioTrackInfo)payload;
                int chunkId = id;
                int trackDurationMs = argument;
                long[] batId = AssistantForegroundService.INTERVALS;
                // Failures for a track that is no longer current are ignored. The notification
                // text is formatted with the two MediaPlayer codes.
                if (assistantForegroundService.isCurrentTrack(audioTrackInfo)) {
                    int trackId = audioTrackInfo.id;
                    String subtitle = assistantForegroundService.getString(R.string.notification_audio_download_failed, new Object[]{chunkId, trackDurationMs});
                    String description = assistantForegroundService.getString(R.string.notification_audio_download_failed_description, new Object[]{chunkId, trackDurationMs});
                    assistantForegroundService.notifyTrackFailure(trackId, subtitle, true);
                }
                break;
            case 2:
                SocketListener triggerProcessor = (SocketListener)target;
                WebSocket triggerScript = (WebSocket)payload;
                int triggerId = id;
                int callbackId = argument;
                // If the socket is still the service's active one, the slot continues on it.
                // Otherwise switchSlot is called with the callback id.
                if (triggerScript == triggerProcessor.service.activeSocket) {
                    triggerProcessor.service.continueSlot(triggerId, triggerScript);
                } else {
                    AssistantForegroundService.switchSlot(triggerProcessor.service, triggerId, triggerScript, callbackId);
                }
                break;
            case 3:
                SocketListener cleanupExecutor = (SocketListener)target;
                int cleanupScriptId = id;
                WebSocket cleanupScript = (WebSocket)payload;
                int cleanupSpeakerId = argument;
                // Kind 3 switches the slot unconditionally, passing argument as the last
                // parameter.
                AssistantForegroundService.switchSlot(cleanupExecutor.service, cleanupScriptId, cleanupScript, cleanupSpeakerId);
                break;
            case 4:
                LiveStatusFragment statusFragment = (LiveStatusFragment)target;
                requestId = id;
                Platform platform = (Platform)payload;
                option = argument;
                // Stale platform responses are ignored. Platform and index are written together
                // before a single render.
                if (requestId == statusFragment.platformRequestSeq) {
                    statusFragment.platform = platform;
                    statusFragment.roomCount = option;
                    statusFragment.renderUi();
                }
                break;
            case 5:
                LinkImportPickActivity linkImportPickActivity = (LinkImportPickActivity)target;
                requestId = id;
                option = argument;
                exception = (ApiException2)payload;
                // busy is cleared and the confirm button re-enabled before branching, so every
                // outcome below leaves the button usable.
                if (requestId == linkImportPickActivity.requestId && !linkImportPickActivity.isFinishing() && !linkImportPickActivity.isDestroyed()) {
                    linkImportPickActivity.busy = false;
                    linkImportPickActivity.findViewById(R.id.pick_confirm).setEnabled(true);
                    if (option == 3) {
                        linkImportPickActivity.refreshViews();
                    } else if (exception.code.equals("LINK_IMPORT_ALREADY_CONSUMED")) {
                        String liveSlotId = exception.getBodyString("liveSlotId");
                        if (!liveSlotId.isEmpty()) {
                            ActivityHelper.openStoreProduct(linkImportPickActivity, linkImportPickActivity.backendUrl, liveSlotId);
                        }
                        linkImportPickActivity.finish();
                    } else {
                        android.widget.Toast.makeText(linkImportPickActivity, LiveHelpers.linkImportErrorText(linkImportPickActivity, exception), android.widget.Toast.LENGTH_LONG).show();
                        // Any other error shows a toast and then starts the import again.
                        linkImportPickActivity.startImport();
                    }
                }
                break;
            case 6:
                SlotPasteActivity slotPasteActivity = (SlotPasteActivity)target;
                requestId = id;
                option = argument;
                exception = (ApiException2)payload;
                // Inputs are unlocked first, and an option of 3 stops there without any message.
                if (requestId == slotPasteActivity.requestSeq && !slotPasteActivity.isFinishing()) {
                    slotPasteActivity.setInputsLocked(false);
                    if (option != 3) {
                        boolean liveLocked = exception.isLiveLocked();
                        String code = exception.code;
                        // The live-locked check comes before the code checks, so a locked slot
                        // always shows the blocked status and notice dialog.
                        if (liveLocked) {
                            slotPasteActivity.isLive = true;
                            slotPasteActivity.showStatus(slotPasteActivity.getString(R.string.slot_paste_live_blocked), false);
                            slotPasteActivity.setInputsLocked(false);
                            ReferenceScriptLauncher.showNoticeDialog(slotPasteActivity);
                        } else if (code.equals("LIVE_SLOT_TITLE_TAKEN")) {
                            android.widget.Toast.makeText(slotPasteActivity, R.string.slot_paste_title_taken, android.widget.Toast.LENGTH_LONG).show();
                            slotPasteActivity.titleInput.requestFocus();
                        } else if (code.equals("EMPTY_CONTENT")) {
                            android.widget.Toast.makeText(slotPasteActivity, R.string.slot_paste_content_empty, android.widget.Toast.LENGTH_LONG).show();
                        } else if (code.equals("CONTENT_TOO_LONG")) {
                            android.widget.Toast.makeText(slotPasteActivity, R.string.slot_paste_content_too_long, android.widget.Toast.LENGTH_LONG).show();
                        } else if (code.equals("MATERIALS_VERSION_CONFLICT") || code.equals("SCRIPT_VERSION_CONFLICT")) {
                            android.widget.Toast.makeText(slotPasteActivity, R.string.slot_paste_version_conflict, android.widget.Toast.LENGTH_LONG).show();
                            // Both version conflicts clear the dirty flag and the draft before
                            // reloading, so the reload does not start from the local draft.
                            slotPasteActivity.dirty = false;
                            slotPasteActivity.draftText = null;
                            slotPasteActivity.loadInBackground();
                        } else if (code.equals("LIVE_SLOT_NOT_FOUND")) {
                            android.widget.Toast.makeText(slotPasteActivity, R.string.slot_paste_missing, android.widget.Toast.LENGTH_LONG).show();
                            slotPasteActivity.finish();
                        } else {
                            // Unmatched codes appear as a status line with its second flag set to
                            // true.
                            slotPasteActivity.showStatus(slotPasteActivity.getString(R.string.live_script_error_format, LiveHelpers.liveSlotErrorText(slotPasteActivity, exception)), true);
                        }
                    }
                }
                break;
            case 7:
                SlotPasteActivity edit = (SlotPasteActivity)target;
                String baseId = (String)payload;
                requestId = id;
                option = argument;
                edit.slotId = baseId;
                edit.remoteRevision = requestId;
                edit.referenceVersion = option;
                break;
            case 8:
                StoreInfoActivity storeInfoActivity = (StoreInfoActivity)target;
                requestId = id;
                option = argument;
                exception = (ApiException2)payload;
                if (requestId == storeInfoActivity.requestCounter && !storeInfoActivity.isFinishing()) {
                    storeInfoActivity.setSaving(false);
                    if (option != 3) {
                        // An option of 2 only reports that sign-in is needed, and no error code is
                        // inspected.
                        if (option == 2) {
                            storeInfoActivity.showStatus(storeInfoActivity.getString(R.string.common_auth_required), false);
                        } else if (exception.isLiveLocked()) {
                            storeInfoActivity.isLive = true;
                            storeInfoActivity.showStatus(storeInfoActivity.getString(R.string.slot_paste_live_blocked), false);
                            storeInfoActivity.setFieldsEnabled(false);
                            storeInfoActivity.refreshSummary();
                            ReferenceScriptLauncher.showNoticeDialog(storeInfoActivity);
                        } else if (exception.code.equals("MATERIALS_INCOMPLETE")) {
                            android.view.View summaryCard = storeInfoActivity.findViewById(R.id.storeRequiredHint);
                            boolean liveOnly = storeInfoActivity.listOnly;
                            ArrayList labels = new ArrayList();
                            // The "missing" array becomes the list of labels, and each non-string
                            // entry gives "". A missing body or array leaves the list empty.
                            // Example: ["logo","name"] gives two labels.
                            JSONArray missingArray = exception.body == null ? null : exception.body.optJSONArray("missing");
                            if (missingArray != null) {
                                for (int index = 0; index < missingArray.length(); index++) {
                                    labels.add(missingArray.optString(index, ""));
                                }
                            }
                            StoreInfoActivity.bindSummary(summaryCard, liveOnly, labels, false);
                        } else if (exception.code.equals("LIVE_SLOT_TITLE_TAKEN")) {
                            android.widget.Toast.makeText(storeInfoActivity, R.string.slot_paste_title_taken, android.widget.Toast.LENGTH_LONG).show();
                            storeInfoActivity.storeNameInput.requestFocus();
                        } else if (exception.code.equals("MATERIALS_VERSION_CONFLICT")) {
                            android.widget.Toast.makeText(storeInfoActivity, R.string.slot_paste_version_conflict, android.widget.Toast.LENGTH_LONG).show();
                            storeInfoActivity.hasPendingSave = false;
                            storeInfoActivity.draftId = null;
                            storeInfoActivity.autoSave();
                        } else if (exception.code.equals("STASH_NOT_ALLOWED")) {
                            // listOnly is set before refreshSummary so the summary reflects the
                            // blocked stash.
                            storeInfoActivity.listOnly = true;
                            storeInfoActivity.refreshSummary();
                            android.widget.Toast.makeText(storeInfoActivity, R.string.store_info_stash_blocked, android.widget.Toast.LENGTH_LONG).show();
                        } else if (exception.code.equals("LIVE_SLOT_NOT_FOUND")) {
                            android.widget.Toast.makeText(storeInfoActivity, R.string.slot_paste_missing, android.widget.Toast.LENGTH_LONG).show();
                            storeInfoActivity.finish();
                        } else {
                            storeInfoActivity.showStatus(storeInfoActivity.getString(R.string.live_script_error_format, LiveHelpers.liveSlotErrorText(storeInfoActivity, exception)), true);
                        }
                    }
                }
                break;
            case 9:
                VoiceSlotsFragment voiceFragment = (VoiceSlotsFragment)target;
                requestId = id;
                option = argument;
                Exception voiceError = (Exception)payload;
                // The request is ignored unless it is the fragment's current one, and loading is
                // switched off before any message is built.
                if (requestId == voiceFragment.requestId) {
                    voiceFragment.setLoading(false);
                    String message;
                    if (option == 2) {
                        message = voiceFragment.getString(R.string.common_auth_required);
                    } else {
                        // The message is trimmed. Detail is appended on a new line only for
                        // VoiceServiceException codes that ErrorCodes.isSuccessStatus rejects. Example:
                        // message " Timeout " with detail "x" gives "Timeout\nx".
                        String rawMessage = voiceError.getMessage();
                        if (rawMessage != null && !rawMessage.trim().isEmpty()) {
                            errorText = rawMessage.trim();
                        }
                        if (voiceError instanceof VoiceServiceException) {
                            VoiceServiceException remoteError = (VoiceServiceException)voiceError;
                            if (!ErrorCodes.isSuccessStatus(remoteError.code)) {
                                String detail = remoteError.detail;
                                if (detail != null && !detail.trim().isEmpty()) {
                                    errorText = errorText + "\n" + detail.trim();
                                }
                            }
                        }
                        message = voiceFragment.getString(R.string.voice_center_request_failed_with_reason, errorText);
                    }
                    // The second flag is true for every message except the sign-in one.
                    voiceFragment.setStatus(message, option != 2);
                }
                break;
            case 10:
                VoiceSelectionActivity voiceActivity = (VoiceSelectionActivity)target;
                requestId = id;
                option = argument;
                Exception selectionError = (Exception)payload;
                // Same flow as kind 9, but it also skips finishing activities and clears busy
                // instead of loading.
                if (requestId == voiceActivity.requestCounter && !voiceActivity.isFinishing()) {
                    voiceActivity.setBusy(false);
                    String status;
                    if (option == 2) {
                        status = voiceActivity.getString(R.string.common_auth_required);
                    } else {
                        String selectionMessage = selectionError.getMessage();
                        // Same as kind 9, but blankness and trimming go through trimToEmpty.
                        if (!VoiceSelectionActivity.trimToEmpty(selectionMessage).isEmpty()) {
                            errorText = VoiceSelectionActivity.trimToEmpty(selectionMessage);
                        }
                        if (selectionError instanceof VoiceServiceException) {
                            VoiceServiceException remoteFailure = (VoiceServiceException)selectionError;
                            if (!ErrorCodes.isSuccessStatus(remoteFailure.code)) {
                                String selectionDetail = remoteFailure.detail;
                                if (selectionDetail != null && !selectionDetail.trim().isEmpty()) {
                                    errorText = errorText + "\n" + selectionDetail.trim();
                                }
                            }
                        }
                        status = voiceActivity.getString(R.string.voice_center_request_failed_with_reason, errorText);
                    }
                    voiceActivity.showStatus(status, option != 2);
                }
                break;
            case 11:
                WelcomePromptsActivity welcomePromptsActivity = (WelcomePromptsActivity)target;
                String promptText = (String)payload;
                requestId = id;
                option = argument;
                // The token is read before the first attempt so it can be compared with the
                // refreshed token after an auth failure.
                String accessToken = welcomePromptsActivity.authStore.getToken();
                ConstraintSpec result = null;
                int failureKind = 0;
                try {
                    result = welcomePromptsActivity.resourceLoader.saveWelcomePrompts(requestId, welcomePromptsActivity.backendUrl, welcomePromptsActivity.authToken, welcomePromptsActivity.liveSlotId, accessToken, promptText);
                    // failureKind 1 marks a completed save and becomes kind 12's argument. If the
                    // returned result is null, kind 12 maps it to statusState 4.
                    failureKind = 1;
                } catch (ApiException2 firstError) {
                    try {
                        OkHttpClient config = NetworkConstants.config;
                        // Only a 401 tries a refresh. Other statuses are rethrown inside this try,
                        // so they reach the retryError catch below as well.
                        if (firstError.status != 401) {
                            throw firstError;
                        }
                        // handleAuthFailure receives a WelcomePromptsRunnable of kind 0.
                        // shouldSaveText then decides from its result and the old and new tokens
                        // whether a single retry with the refreshed token is made.
                        int authResult = ErrorCodes.handleAuthFailure(welcomePromptsActivity, welcomePromptsActivity.authStore, welcomePromptsActivity.backendUrl, firstError, accessToken, null, new WelcomePromptsRunnable(welcomePromptsActivity, 0));
                        String refreshedToken = welcomePromptsActivity.authStore.getToken();
                        if (WelcomePromptsActivity.shouldSaveText(authResult, accessToken, refreshedToken)) {
                            result = welcomePromptsActivity.resourceLoader.saveWelcomePrompts(requestId, welcomePromptsActivity.backendUrl, welcomePromptsActivity.authToken, welcomePromptsActivity.liveSlotId, refreshedToken, promptText);
                            failureKind = 1;
                        } else {
                            throw firstError;
                        }
                    } catch (ApiException2 retryError) {
                        String code2 = retryError.code;
                        // A disabled feature posts a WelcomePromptsRunnable of kind 2 and returns,
                        // so no kind 12 result is posted.
                        if (code2.equals("WELCOME_PROMPTS_DISABLED")) {
                            welcomePromptsActivity.runOnUiThread(new WelcomePromptsRunnable(welcomePromptsActivity, 2));
                            return;
                        }
                        // A text-too-long code, a body-too-large code or status 413 gives 5, and
                        // anything else gives 4. Example: status 413 with code "X" gives 5, while
                        // status 500 with code "X" gives 4.
                        failureKind = !code2.equals("WELCOME_PROMPTS_TEXT_TOO_LONG") && !code2.equals("REQUEST_BODY_TOO_LARGE") && retryError.status != 413 ? 4 : 5;
                    } catch (RuntimeException retryFailure) {
                        failureKind = 4;
                    }
                } catch (RuntimeException runtimeError) {
                    failureKind = 4;
                }
                // This runnable's argument becomes kind 12's id, which is checked against
                // requestCounter, and failureKind becomes its argument.
                welcomePromptsActivity.runOnUiThread(new ResultRunnable(welcomePromptsActivity, option, result, failureKind, 12));
                break;
            default:
                WelcomePromptsActivity welcomeResult = (WelcomePromptsActivity)target;
                requestId = id;
                ConstraintSpec resultSpec = (ConstraintSpec)payload;
                option = argument;
                // The result is dropped when the activity is destroyed, the request is stale, or
                // the editor view is gone.
                if (welcomeResult.destroyed || requestId != welcomeResult.requestCounter || welcomeResult.editorView == null) {
                    return;
                }
                welcomeResult.saving = false;
                if (resultSpec == null) {
                    // With no result, option 1 maps to state 4 and options 4 or 5 are stored
                    // unchanged. Example: failureKind 5 gives statusState 5.
                    welcomeResult.statusState = option == 1 ? 4 : option;
                    welcomeResult.updateEditorViews();
                } else if (resultSpec.primary > 0 && !((List)resultSpec.data).isEmpty()) {
                    welcomeResult.resetEditor();
                    TextSegmentQueue segmentQueue = new TextSegmentQueue(resultSpec);
                    if (welcomeResult.activeDialog == null && !welcomeResult.destroyed) {
                        View editor = LayoutInflater.from(welcomeResult).inflate(R.layout.dialog_welcome_prompt_list, null, false);
                        CancelableDialog dialog = welcomeResult.createPromptDialog(editor, false);
                        android.view.ViewGroup.LayoutParams params = editor.getLayoutParams();
                        if (params instanceof android.widget.FrameLayout.LayoutParams) {
                            android.widget.FrameLayout.LayoutParams frameParams = (android.widget.FrameLayout.LayoutParams)params;
                            // A height of -1 is MATCH_PARENT, so the sheet fills the height below
                            // the top margin.
                            frameParams.height = -1;
                            frameParams.topMargin = welcomeResult.getResources().getDimensionPixelSize(R.dimen.meta_prompt_bottom_sheet_top_margin);
                            editor.setLayoutParams(frameParams);
                        }
                        welcomeResult.promptListView = editor;
                        welcomeResult.editState = segmentQueue;
                        // The edit state is set before focusPendingEditor and show, so both see
                        // the new queue with the pending index reset.
                        welcomeResult.pendingEditIndex = -1;
                        welcomeResult.pendingText = null;
                        welcomeResult.activeDialog = dialog;
                        welcomeResult.focusPendingEditor();
                        dialog.show();
                    }
                } else {
                    // An empty result sets state 3 while in edit mode 2 and state 2 otherwise.
                    welcomeResult.statusState = welcomeResult.editorMode == 2 ? 3 : 2;
                    welcomeResult.updateEditorViews();
                }
                break;
        }
    }
}
