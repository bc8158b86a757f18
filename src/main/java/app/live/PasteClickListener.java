/*
 * Click listener for WelcomePromptsActivity. Kind 0 closes the activity, and any other kind pastes
 * the clipboard as a prompt. Every non-empty item of the primary clip is coerced to text, and the
 * items are joined with newlines. A missing clipboard service, an empty clip or a RuntimeException
 * leaves the text empty. An empty result sets statusState to 2 and refreshes the editor; otherwise
 * the text is submitted.
 */
package app.live;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import com.obtaza.ailive.WelcomePromptsActivity;

public final class PasteClickListener implements View.OnClickListener {
    public final int kind;
    public final WelcomePromptsActivity activity;

    public PasteClickListener(WelcomePromptsActivity welcomePromptsActivity, int i) {
        this.kind = i;
        this.activity = welcomePromptsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        WelcomePromptsActivity welcomePromptsActivity = this.activity;
        switch (this.kind) {
            case 0:
                welcomePromptsActivity.finish();
                break;
            default:
                String pastedClipboardText = "";
                Object systemService = welcomePromptsActivity.getSystemService("clipboard");
                if (systemService instanceof ClipboardManager) {
                    try {
                        ClipData primaryClip = ((ClipboardManager) systemService).getPrimaryClip();
                        if (primaryClip != null && primaryClip.getItemCount() != 0) {
                            StringBuilder clipText = new StringBuilder();
                            for (int index = 0; index < primaryClip.getItemCount(); index++) {
                                // coerceToText also produces text for non-text items such as URIs
                                // or intents.
                                CharSequence cs = primaryClip.getItemAt(index).coerceToText(welcomePromptsActivity);
                                if (cs != null && cs.length() != 0) {
                                    if (clipText.length() > 0) {
                                        clipText.append('\n');
                                    }
                                    clipText.append(cs);
                                }
                            }
                            pastedClipboardText = clipText.toString();
                        }
                    } catch (RuntimeException e) {
                    }
                }
                // The emptiness test uses the single-line, sanitized form, but submitPrompt
                // receives the raw joined text with its newlines. For example, a clip of "\n\r"
                // becomes "  " before sanitizing.
                String text = AudioUtils.sanitizeText(pastedClipboardText.replace('\n', ' ').replace('\r', ' '));
                if (text.isEmpty()) {
                    welcomePromptsActivity.statusState = 2;
                    welcomePromptsActivity.updateEditorViews();
                    break;
                } else {
                    welcomePromptsActivity.submitPrompt(pastedClipboardText);
                    break;
                }
        }
    }
}
