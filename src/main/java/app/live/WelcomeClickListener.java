/*
 * Click listener for the welcome prompts screen. Mode 0 opens the add-prompt flow, and any other
 * mode opens the edit flow with index -1. Both calls go to static WelcomePromptsActivity methods
 * on the helper's activity.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.WelcomePromptsActivity;

public final class WelcomeClickListener implements View.OnClickListener {
    public final int mode;
    public final WelcomePromptsHelper holder;

    public WelcomeClickListener(WelcomePromptsHelper welcomePromptsHolder, int i) {
        this.mode = i;
        this.holder = welcomePromptsHolder;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                WelcomePromptsActivity.showAddPrompt(holder.activity);
                return;
            default:
                WelcomePromptsActivity.showEditPrompt(holder.activity, -1);
                return;
        }
    }
}
