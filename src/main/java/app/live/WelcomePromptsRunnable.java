/*
 * Runnable whose action code picks a step on WelcomePromptsActivity. 0 finishes at once, 1 resets
 * promptState and then closes, 2 only closes, and any other code focuses the pending editor.
 */
package app.live;

import com.obtaza.ailive.WelcomePromptsActivity;

/**
 * Deferred actions for the prompts screen: finishing it, resetting the prompt list state before
 * finishing, and focusing the pending editor.
 */
public final class WelcomePromptsRunnable implements Runnable {

  public final int action;
  public final WelcomePromptsActivity activity;

  public WelcomePromptsRunnable(WelcomePromptsActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void run() {
    int action = this.action;
    WelcomePromptsActivity activity = this.activity;
    switch (action) {
      case 0:
        activity.finish();
        break;
      case 1:
        // The deck reset runs even when the activity is destroyed; only the closing steps are
        // skipped then.
        PromptDeck state = activity.promptState;
        state.loaded = false;
        state.pendingItems = null;
        // allItems is replaced by a copy of items, made by PromptDeck.copyList.
        state.allItems = PromptDeck.copyList(state.items);
        state.pageIndex = 0;
        state.state = 2;
        // Closing sets resultDisabled before resetEditor and finish, and is skipped once destroyed
        // is true.
        if (!activity.destroyed) {
          activity.resultDisabled = true;
          activity.resetEditor();
          activity.finish();
        }
        break;
      case 2:
        if (!activity.destroyed) {
          activity.resultDisabled = true;
          activity.resetEditor();
          activity.finish();
        }
        break;
      default:
        activity.focusPendingEditor();
        break;
    }
  }
}
