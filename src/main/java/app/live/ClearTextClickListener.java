/*
 * Click handler that calls ActivityHelper.focusAndShowKeyboard on the EditText captured at
 * construction, whatever action code it was built with; the switch selects a branch, but every
 * branch makes that same call.
 */
package app.live;

import android.view.View;
import android.widget.EditText;

/**
 * Focuses the given input field and shows the keyboard; every action does the same.
 */
public final class ClearTextClickListener implements View.OnClickListener {

  public final int action;
  public final EditText input;

  public ClearTextClickListener(EditText input, int action) {
    this.action = action;
    this.input = input;
  }

  @Override
  public void onClick(View view) {
    int action = this.action;
    EditText input = this.input;
    switch (action) {
      case 0:
        ActivityHelper.focusAndShowKeyboard(input);
        break;
      case 1:
        ActivityHelper.focusAndShowKeyboard(input);
        break;
      case 2:
        ActivityHelper.focusAndShowKeyboard(input);
        break;
      default:
        ActivityHelper.focusAndShowKeyboard(input);
        break;
    }
  }
}
