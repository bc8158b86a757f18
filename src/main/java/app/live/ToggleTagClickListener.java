/*
 * Click listener that writes the negation of its fixed flag as a tag on a stored view, then
 * rebinds that view's choice list. Every click on one instance writes the same value.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.R;

public final class ToggleTagClickListener implements View.OnClickListener {
    public final boolean flag;
    public final ImmutableLists onToggle;
    public final View view;

    public ToggleTagClickListener(View view, boolean flag, ImmutableLists onToggle) {
        this.view = view;
        this.flag = flag;
        this.onToggle = onToggle;
    }

    @Override
    public final void onClick(View view) {
        Boolean toggledChecked = !flag;
        // The stored view is updated, not the clicked view passed to onClick.
        View targetView = this.view;
        targetView.setTag(R.id.tag_choice_list_expanded, toggledChecked);
        ViewUtils.bindChoiceList(targetView, onToggle);
    }
}
