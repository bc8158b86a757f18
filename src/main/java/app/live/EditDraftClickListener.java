package app.live;

import android.view.View;
import android.widget.EditText;

/**
 * A tap on the row being edited (kind 2) or on its edit area (kind 3): the draft input takes the
 * focus with the cursor at its end, and the keyboard opens.
 */
public final class EditDraftClickListener implements View.OnClickListener {
    public final EditText input;
    public final int kind;

    public EditDraftClickListener(EditText input, int kind) {
        this.input = input;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        ActivityHelper.focusAndShowKeyboard(input);
    }
}
