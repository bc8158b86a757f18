/*
 * Click listener that activates its slot context on the fragment. Both modes make the same
 * activateSlot call, so the mode never changes what a click does.
 */
package app.live;

import android.view.View;

public final class ViewOnClickHandler3 implements View.OnClickListener {
    public final VoiceSlotsFragment owner;
    public final TrialListenContext item;
    public final int mode;

    public ViewOnClickHandler3(VoiceSlotsFragment owner, TrialListenContext item, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                owner.activateSlot(item);
                break;

            default:
                owner.activateSlot(item);
                break;
        }
    }
}
