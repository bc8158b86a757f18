/*
 * On click, writes the stored number as decimal text into the controller's slot field and moves
 * the cursor to the end, so further typing appends.
 */
package app.live;

import android.view.View;
import android.widget.EditText;

public final class FillTextClickListener implements View.OnClickListener {
    public final GoLiveStartController target;
    public final long value;

    public FillTextClickListener(GoLiveStartController controller, long value) {
        this.target = controller;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        EditText editText = (EditText) this.target.slot;
        editText.setText(String.valueOf(this.value));
        editText.setSelection(editText.getText().length());
    }
}
