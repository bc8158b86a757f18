/*
 * Click handler for the welcome prompts editor. Action 0 resets the editor and shows the
 * add-prompt view. Any other action collects the accepted texts from the edit queue and appends
 * the ones that fit the length limit to the prompt deck. It then locks the dialog and submits the
 * new list.
 */
package app.live;

import android.app.Dialog;
import android.view.View;

import com.obtaza.ailive.WelcomePromptsActivity;

import java.util.ArrayList;

public final class WelcomeClickListener2 implements View.OnClickListener {
    /**
     * 0 opens a fresh add-prompt editor. Any other value applies the current edits.
     */
    public final int action;
    public final WelcomePromptsHelper holder;

    public WelcomeClickListener2(WelcomePromptsHelper helper, int i) {
        this.action = i;
        this.holder = helper;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                WelcomePromptsActivity welcomePromptsActivity = this.holder.activity;
                int i = WelcomePromptsActivity.INITIAL_STATE;
                welcomePromptsActivity.resetEditor();
                WelcomePromptsActivity.showAddPrompt(welcomePromptsActivity);
                return;
            default:
                WelcomePromptsActivity welcomePromptsActivity2 = this.holder.activity;
                TextSegmentQueue queue = welcomePromptsActivity2.editState;
                // Skipped when there is nothing to edit or an apply is already running.
                if (queue == null || welcomePromptsActivity2.applyingEdit) {
                    return;
                }
                WelcomePromptsActivity.applyPendingEdit(welcomePromptsActivity2);
                ArrayList<String> list = new ArrayList<>();
                for (Object item : queue.items) {
                    CustomerStatusHolder customerStatusHolder = (CustomerStatusHolder) item;
                    int status = customerStatusHolder.status;
                    // Only items with status 1, 2 or 5 are taken, with their text sanitized.
                    if (status == 1 || status == 2 || status == 5) {
                        list.add(AudioUtils.sanitizeText(customerStatusHolder.text));
                    }
                }
                // With nothing eligible, focus returns to the editor and nothing is submitted.
                if (list.isEmpty()) {
                    welcomePromptsActivity2.focusPendingEditor();
                    return;
                }
                Dialog dialog = welcomePromptsActivity2.activeDialog;
                ViewUtils.hideKeyboardInWindow(dialog == null ? null : dialog.getWindow());
                // applyingEdit blocks repeat taps, and the dialog is made non-cancelable while the
                // submission is pending.
                welcomePromptsActivity2.applyingEdit = true;
                welcomePromptsActivity2.pendingStatus = 1;
                CancelableDialog dialog2 = welcomePromptsActivity2.activeDialog;
                if (dialog2 != null) {
                    dialog2.setCancelable(false);
                }
                PromptDeck deck = welcomePromptsActivity2.promptState;
                // A copy of the deck's list is extended, so the deck changes only through
                // replaceItems.
                ArrayList allItems = PromptDeck.copyList(deck.allItems);
                int id = deck.id;
                ArrayList submitted = null;
                int added = 0;
                for (String str : list) {
                    // isWithinLength checks each text against the deck id. Texts that fail are
                    // silently skipped.
                    if (AudioUtils.isWithinLength(str, id)) {
                        allItems.add(AudioUtils.sanitizeText(str));
                        added++;
                    }
                }
                // If no text fit, submitted stays null and the deck is left unchanged. Otherwise
                // pageIndex is set to the number added, for example 2 when two of three texts fit.
                if (added != 0) {
                    submitted = deck.replaceItems(allItems);
                    deck.pageIndex = added;
                }
                welcomePromptsActivity2.focusPendingEditor();
                welcomePromptsActivity2.submitPrompts(submitted);
                welcomePromptsActivity2.renderPrompts();
                return;
        }
    }
}
