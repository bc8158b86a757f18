/*
 * Click handler for one welcome-prompt row at a fixed position. Mode 0 opens the edit prompt for
 * that position. Any other mode deletes the item, resets the deck to its first page, submits the
 * new list and renders the prompts again.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.WelcomePromptsActivity;

import java.util.ArrayList;

public final class WelcomePromptClickListener implements View.OnClickListener {
    public final int mode;
    public final WelcomePromptsHelper host;
    public final int position;

    public WelcomePromptClickListener(WelcomePromptsHelper host, int position, int mode) {
        this.mode = mode;
        this.host = host;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                int i = position;
                WelcomePromptsActivity.showEditPrompt(host.activity, i);
                break;
            default:
                final WelcomePromptsActivity activity = host.activity;
                final PromptDeck listState = activity.promptState;
                final int i2 = position;
                ArrayList updated;
                // An out-of-range position submits null instead of a list, and the render still
                // runs.
                if (i2 >= 0 && i2 < listState.allItems.size()) {
                    // The item is removed from a copy, so allItems only changes through
                    // replaceItems.
                    ArrayList items = PromptDeck.copyList(listState.allItems);
                    items.remove(i2);
                    listState.pageIndex = 0;
                    updated = listState.replaceItems(items);
                } else {
                    updated = null;
                }
                activity.submitPrompts(updated);
                activity.renderPrompts();
                break;
        }
    }
}
