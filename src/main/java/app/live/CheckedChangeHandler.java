/*
 * Checkbox listener that, in mode 0, makes its target VoiceCloneActivity refresh its action state
 * whenever a checked state changes. Other modes ignore the event.
 */
package app.live;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.obtaza.ailive.VoiceCloneActivity;

/**
 * The target is typed as KeyEvent.Callback, which Activity implements.
 */
public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    /**
     * In mode 0 this must be a VoiceCloneActivity, or the cast in the handler throws
     * ClassCastException.
     */
    public final KeyEvent.Callback target;

    public CheckedChangeHandler(KeyEvent.Callback callback, int i) {
        this.mode = i;
        this.target = callback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.mode;
        KeyEvent.Callback callback = this.target;
        switch (i) {
            case 0:
                ((VoiceCloneActivity) callback).updateActionState();
                return;
        }
    }
}
