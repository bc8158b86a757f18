/*
 * One click listener for three buttons of the slot paste screen, picked by kind: 0 closes the
 * screen, 1 pastes clipboard text at the cursor, and any other kind validates the title and queues
 * an upload on the activity's executor, locking inputs first.
 */
package app.live;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.obtaza.ailive.R;
import com.obtaza.ailive.SlotPasteActivity;

public final class SlotPasteClick implements View.OnClickListener {
    public final SlotPasteActivity activity;

    public SlotPasteClick(SlotPasteActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SlotPasteActivity owner;
        String title;
        String content;
        String url;
        String token;
        int generation;
        switch (kind) {
            case 0:
                owner = activity;
                owner.finish();
                break;
            case 1:
                owner = activity;
                // Pasting does nothing while live or while inputs are locked.
                if (owner.isLive || owner.inputsLocked) return;
                ClipboardManager clipboard = (ClipboardManager)
                        owner.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
                // No clipboard, no clip or an empty clip gives empty text, and coerceToText turns
                // a non-text item into text.
                CharSequence text = clip == null || clip.getItemCount() == 0 ? null
                        : clip.getItemAt(0).coerceToText(owner);
                String pasted = text == null ? "" : text.toString();
                if (pasted.trim().isEmpty()) {
                    Toast.makeText(owner, R.string.toast_script_clipboard_empty,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both selection ends are clamped to 0 and ordered with min and max, so a
                // selection from 7 back to 3 replaces 3 to 7, and an equal pair just inserts.
                int selectionEnd = Math.max(owner.contentInput.getSelectionStart(), 0);
                int selectionStart = Math.max(owner.contentInput.getSelectionEnd(), 0);
                Editable content2 = owner.contentInput.getText();
                content2.replace(Math.min(selectionEnd, selectionStart),
                        Math.max(selectionEnd, selectionStart), text);
                // The limit notice is shown once the text is at least 20000 characters after the
                // paste.
                if (content2.length() >= 20000) {
                    Toast.makeText(owner, R.string.toast_script_text_limit,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                owner = activity;
                if (owner.inputsLocked || owner.executor == null) return;
                // When live, a notice dialog is shown instead of uploading.
                if (owner.isLive) {
                    ReferenceScriptLauncher.showNoticeDialog(owner);
                    return;
                }
                title = owner.titleInput == null || owner.titleInput.getText() == null
                        ? "" : owner.titleInput.getText().toString().trim();
                if (title.isEmpty()) {
                    Toast.makeText(owner, R.string.toast_script_upload_title_required,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // With hasReference set, the stored reference text is uploaded in place of what is
                // typed.
                content = owner.hasReference ? owner.referenceText : owner.contentInput.getText() == null
                        ? "" : owner.contentInput.getText().toString();
                url = owner.urlInput.getText() == null ? "" : owner.urlInput.getText().toString();
                // Each upload takes the next requestSeq value, so every upload carries a distinct,
                // increasing number.
                generation = ++owner.requestSeq;
                // Locking inputs before queuing makes a second tap return early at the
                // inputsLocked check above.
                owner.setInputsLocked(true);
                token = (String) owner.session.method;
                owner.executor.execute(new DispatchRunnable(
                        owner, token, title, content, url, generation, 3));
        }
    }

    public final int kind;
}
