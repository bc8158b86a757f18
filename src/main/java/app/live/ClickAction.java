package app.live;

import android.view.View;

/** Kind 28: a catalog tab of the voice tab was tapped; it becomes the group shown. */
public final class ClickAction implements View.OnClickListener {
    public final VoiceSlotsFragment fragment;
    public final int kind;
    public final NamedItems group;

    public ClickAction(VoiceSlotsFragment fragment, int kind, NamedItems group) {
        this.fragment = fragment;
        this.kind = kind;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        if (!group.name.equals(fragment.selectedGroupId)) {
            fragment.selectedGroupId = group.name;
            fragment.renderGroups();
        }
    }
}
