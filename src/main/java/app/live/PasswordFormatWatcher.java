/*
 * The constructor used fixes the mode for good. Mode 0 rewrites the field's text on each edit,
 * switches between the default typeface and bold monospace, and resets a verification status shown
 * inside the given view. Mode 1 does its work in onTextChanged: it runs EmojiCompat on inserted
 * text once emoji data is loaded, or else registers an init callback that reprocesses the whole
 * field when loading finishes. The view field therefore holds a View in mode 0 and an
 * EmojiCompat.InitCallback in mode 1.
 */
package app.live;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import com.obtaza.ailive.R;

import java.util.Locale;

// Input watcher. Mode 0 formats the text as dash-separated groups of four
// letters or digits; mode 1 runs emoji processing on edits.
public final class PasswordFormatWatcher implements TextWatcher {
    public final int mode;
    public final EditText editText;
    /**
     * In mode 0 it blocks re-entry while the watcher replaces the text itself. In mode 1 it starts
     * true and must stay true for emoji processing to run.
     */
    public boolean suppressChanges;
    /**
     * Holds the host View in mode 0. In mode 1 it holds the init callback, which is created on
     * first need.
     */
    public Object view;

    public PasswordFormatWatcher(EditText editText) {
        this.mode = 1;
        this.editText = editText;
        this.suppressChanges = true;
    }

    public PasswordFormatWatcher(View view, EditText editText) {
        this.mode = 0;
        this.editText = editText;
        this.view = view;
    }

    private void onEditableChangedStub(Editable editable) {
    }

    private void onBeforeChangeStub(int i, int i2, int i3, CharSequence charSequence) {
    }

    private void onChangeStub(int i, int i2, int i3, CharSequence charSequence) {
    }

    private void onChangeStub2(int i, int i2, int i3, CharSequence charSequence) {
    }

    /**
     * Acts only when the flag is 1 and the field is attached. It reprocesses the full text for
     * emoji, then restores the saved selection, or a caret at whichever end is still valid when
     * only one is.
     */
    public static void restoreSelection(EditText editText, int i) {
        if (i == 1 && editText != null && editText.isAttachedToWindow()) {
            Editable editableText = editText.getEditableText();
            int selectionStart = Selection.getSelectionStart(editableText);
            int selectionEnd = Selection.getSelectionEnd(editableText);
            EmojiCompat.get().process(editableText, 0, editableText == null ? 0 : editableText.length());
            if (selectionStart >= 0 && selectionEnd >= 0) {
                Selection.setSelection(editableText, selectionStart, selectionEnd);
            } else if (selectionStart >= 0) {
                Selection.setSelection(editableText, selectionStart);
            } else if (selectionEnd >= 0) {
                Selection.setSelection(editableText, selectionEnd);
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Mode 1 does nothing after a change.
        if (this.mode != 0) {
            return;
        }
        if (!this.suppressChanges) {
            String str = "";
            if (editable != null) {
                StringBuilder sb = new StringBuilder(16);
                String upperCase = editable.toString().toUpperCase(Locale.ROOT);
                // Keeps at most 16 letters or digits after uppercasing in the root locale and
                // drops everything else; for example, "ab-12 cd" becomes AB12CD.
                for (int i = 0; i < upperCase.length() && sb.length() < 16; i++) {
                    char charAt = upperCase.charAt(i);
                    if ((charAt >= 'A' && charAt <= 'Z') || (charAt >= '0' && charAt <= '9')) {
                        sb.append(charAt);
                    }
                }
                // Capacity 19 is 16 characters plus three dashes. A dash goes before every fourth
                // character after the first, so AB12CD becomes AB12-CD.
                StringBuilder sb2 = new StringBuilder(19);
                for (int i2 = 0; i2 < sb.length(); i2++) {
                    if (i2 > 0 && i2 % 4 == 0) {
                        sb2.append('-');
                    }
                    sb2.append(sb.charAt(i2));
                }
                str = sb2.toString();
            }
            // Replaces the text only when the formatted text differs. The nested afterTextChanged
            // triggered by replace sees suppressChanges set and returns, which prevents a loop.
            if (!str.contentEquals(editable)) {
                this.suppressChanges = true;
                editable.replace(0, editable.length(), str);
                this.suppressChanges = false;
            }
            EditText editText = this.editText;
            // An empty field gets the default typeface. Any text switches to monospace with style
            // 1, which is bold.
            if (editText.getText() == null || editText.getText().length() == 0) {
                editText.setTypeface(Typeface.DEFAULT, 0);
            } else {
                editText.setTypeface(Typeface.MONOSPACE, 1);
            }
            View view = (View) this.view;
            // A non-null tag under registerVerificationStatus marks a shown verification result.
            // Any edit clears it and restores the waiting-step background, waiting text and
            // secondary color, plus the typeface saved in the status view's own tag, or the
            // default typeface when none is saved.
            if (view.getTag(R.id.registerVerificationStatus) != null) {
                view.setTag(R.id.registerVerificationStatus, null);
                view.findViewById(R.id.registerAccountState).setBackgroundResource(R.drawable.bg_register_state_step);
                TextView textView = (TextView) view.findViewById(R.id.registerVerificationStatus);
                textView.setText(R.string.register_code_waiting);
                textView.setTextColor(view.getContext().getColor(R.color.ThemeTextSecondary));
                Object tag = textView.getTag();
                textView.setTypeface(tag instanceof Typeface ? (Typeface) tag : Typeface.DEFAULT);
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.mode;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        if (this.mode == 0) {
            return;
        }
        EditText editText = this.editText;
        // Skips in layout preview, when suppressChanges is false, when EmojiCompat is not
        // configured, when the edit removed more characters than it inserted, and when the text is
        // not a Spannable.
        if (editText.isInEditMode() || !this.suppressChanges || !EmojiCompat.isConfigured() || i2 > i3 || !(charSequence instanceof Spannable)) {
            return;
        }
        // EmojiCompat load state 1 (succeeded) processes just the changed range, start to start
        // plus count, right away. States 0 (loading) and 3 (default) fall through to register the
        // init callback, and any other state does nothing.
        int b = EmojiCompat.get().getLoadState();
        if (b != 0) {
            if (b != 1) {
                if (b != 3) {
                    return;
                }
            } else {
                Spannable spannable = (Spannable) charSequence;
                EmojiCompat.get().process(spannable, i, i3 + i);
                return;
            }
        }
        EmojiCompat a = EmojiCompat.get();
        // Created once and reused, so every later registration passes the same callback object.
        if (this.view == null) {
            this.view = new EmojiCompat.InitCallback() {
                @Override
                public void onInitialized() {
                    restoreSelection(editText, 1);
                }
            };
        }
        a.registerInitCallback((EmojiCompat.InitCallback) this.view);
    }
}
