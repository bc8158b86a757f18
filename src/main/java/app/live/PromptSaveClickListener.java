/*
 * Save handler for a prompt editing dialog: it validates the typed text, then either replaces the
 * edited prompt or appends a new one in activity.promptState through replaceItems. When the prompt
 * list is unchanged it only resets the editor and redraws. Otherwise it sets replaceDialogPending,
 * locks the dialog and submits the draft returned by replaceItems.
 */
package app.live;

import android.view.View;
import android.widget.EditText;

import com.obtaza.ailive.WelcomePromptsActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Forwards prompt save button clicks to the prompt screen.
 */
public final class PromptSaveClickListener implements View.OnClickListener {
    public final WelcomePromptsActivity activity;
    public final EditText input;
    public final int index;
    public final boolean isEdit;
    public final String original;
    public final CancelableDialog dialog;
    public final View anchorView;

    public PromptSaveClickListener(WelcomePromptsActivity activity,
                            EditText input,
                            int index,
                            boolean isEdit,
                            String original,
                            CancelableDialog dialog,
                            View anchorView) {
        this.activity = activity;
        this.input = input;
        this.index = index;
        this.isEdit = isEdit;
        this.original = original;
        this.dialog = dialog;
        this.anchorView = anchorView;
    }

    @Override
    public final void onClick(View button) {
        // Ignore repeated submit actions.
        if (activity.replaceDialogPending) {
            return;
        }
        String newPrompt = input.getText().toString();

        // Ignore prompts that fail validation.
        if (!AudioUtils.isWithinLength(newPrompt, index)) {
            return;
        }
        ViewUtils.hideKeyboard(button);

        // Merge the parsed prompt into the active prompt list.
        ArrayList<String> oldPrompts = new ArrayList<>(Collections.unmodifiableList(activity.promptState.allItems));
        // indexOf finds the first equal prompt; if original is no longer in the list it yields -1,
        // and the else branch then appends the text as a new prompt.
        int editedIndex = isEdit ? oldPrompts.indexOf(original) : -1;
        ArrayList<String> draft = null;

        // Replace the original prompt instead of adding a duplicate.
        if (isEdit && editedIndex >= 0) {
            PromptDeck state = activity.promptState;
            if (editedIndex >= 0
                    && editedIndex < state.allItems.size()
                    && AudioUtils.isWithinLength(newPrompt, state.id)) {
                String sanitized = AudioUtils.sanitizeText(newPrompt);
                // Text that equals the stored prompt after sanitizing skips replaceItems, which
                // leaves draft null and ends at the no-change return.
                if (!sanitized.equals(state.allItems.get(editedIndex))) {
                    ArrayList<String> edited = PromptDeck.copyList(state.allItems);
                    edited.set(editedIndex, sanitized);
                    state.pageIndex = 0;
                    draft = state.replaceItems(edited);
                }
            }
        } else {
            PromptDeck state = activity.promptState;
            // Add the prompt as a new item.
            if (AudioUtils.isWithinLength(newPrompt, state.id)) {
                ArrayList<String> edited = PromptDeck.copyList(state.allItems);
                edited.add(AudioUtils.sanitizeText(newPrompt));
                state.pageIndex = 0;
                draft = state.replaceItems(edited);
            }
        }

        // Close without a request when the update changes nothing.
        if (Collections.unmodifiableList(activity.promptState.allItems).equals(oldPrompts)) {
            activity.resetEditor();
            activity.renderPrompts();
            return;
        }

        // Lock the dialog while saving and refreshing prompt data.
        activity.replaceDialogPending = true;
        // Made non-cancelable so the dialog cannot be dismissed while the save is pending.
        dialog.setCancelable(false);
        PromptAnimator.bindEditorState(
                index,
                1,
                anchorView,
                true
        );
        activity.submitPrompts(draft);
        activity.renderPrompts();
    }
}
