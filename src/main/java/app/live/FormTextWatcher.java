/*
 * One TextWatcher serves several screens, and kind decides which activity target is cast to and
 * what a text change does there. afterTextChanged acts for kinds 0, 2, 5, 6 and 7, and any kind
 * not listed there treats target as a StringCallback. onTextChanged acts only for kinds 1, 3 and
 * 4, and kinds missing from a switch do nothing in that callback. target must have the type its
 * kind expects, or the cast throws ClassCastException.
 */
package app.live;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.DeregisterActivity;
import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.ReferenceScriptActivity;
import com.obtaza.ailive.SlotPasteActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

public final class FormTextWatcher implements TextWatcher {
    public final int kind; public final Object target;
    public FormTextWatcher(int kind, Object target) { this.kind = kind; this.target = target; }
    private void textA(Editable s) { /* no-op */ }
    private void textB(Editable s) { /* no-op */ }
    private void textC(Editable s) { /* no-op */ }
    private void changeD(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeE(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeF(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeG(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeH(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeI(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeJ(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeK(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeL(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeM(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeN(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeO(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeP(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeQ(int start, int before, int count, CharSequence s) { /* no-op */ }
    private void changeR(int start, int before, int count, CharSequence s) { /* no-op */ }
    @Override
    public void afterTextChanged(Editable s) {
        switch(kind) {
            // The clear button shows only when the text has something besides whitespace; null or
            // blank hides it.
            case 0: ((BroadcastConfigActivity) target).clearButton
                    .setVisibility(s != null && !s.toString().trim().isEmpty() ? View.VISIBLE : View.GONE);
                break;
            case 1: break;
            case 2: {
                ChannelCustomersActivity a = (ChannelCustomersActivity) target;
                String q = s.toString().trim();
                Runnable task = a.searchRunnable;
                Handler h = a.handler;
                // The search is posted again only when the trimmed query changes, so adding or
                // removing trailing spaces does not restart it.
                if (!q.equals(a.query)) {
                    a.query = q;
                    // Removing before posting debounces the search: typing three letters 100 ms
                    // apart runs it once, 300 ms after the last letter.
                    h.removeCallbacks(task);
                    h.postDelayed(task, 300L);
                }
                break;
            }
            case 3: case 4: break;
            case 5: {
                ReferenceScriptActivity a = (ReferenceScriptActivity) target;
                // While suppressTextWatcher is set, text changes skip the counter and button
                // updates.
                if (!a.suppressTextWatcher) {
                    a.updateCounter();
                    a.updateButtons();
                }
                break;
            }
            case 6: {
                SlotPasteActivity a = (SlotPasteActivity) target;
                // A read-only form never becomes dirty, but the save button is refreshed either
                // way.
                if (!a.readOnly) a.dirty = true;
                a.updateSaveButton();
                break;
            }
            case 7: {
                VoiceSelectionActivity a = (VoiceSelectionActivity) target;
                // Presets, clones and tab visibility are redrawn only when the trimmed query
                // differs from the stored one.
                String q = VoiceSelectionActivity.trimToEmpty(s == null ? "" : s.toString());
                if (!q.equals(a.searchQuery)) {
                    a.searchQuery = q;
                    a.renderPresets();
                    a.renderClones();
                    a.updateTabVisibility();
                }
                break;
            }
            // Any kind not listed above passes the whole untrimmed text to the StringCallback, or
            // empty for null.
            default: ((StringCallback) target)
                    .onResult(s == null ? "" : s.toString()); break;
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int st, int c, int after) { /* no-op */ }
    @Override
    public void onTextChanged(CharSequence s, int st, int c, int after) {
        switch(kind) {
            case 0: break;
            // Kind 1 runs its task on every change, before afterTextChanged fires.
            case 1: ((TaskRunnable) target).run(); break;
            case 3: { DeregisterActivity a = (DeregisterActivity) target;
                // Any edit clears the status banner, then the submit button state is worked out
                // again.
                a.showStatusBanner(null);
                a.updateSubmitButton();
                break; }
            case 2: break;
            // Typing hides the login banner; clearing the field leaves it as it was.
            case 4: if (s != null && s.length() > 0)
                        ((LoginActivity) target).hideBanner(); break;
        }
    }
}
