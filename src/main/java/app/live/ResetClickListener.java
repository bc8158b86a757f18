/*
 * Handles the reset dialog's confirm button: shows a busy state on the button and status text,
 * then starts the reset in the background with the stored notice and text.
 */
package app.live;

import android.content.DialogInterface;

import com.obtaza.ailive.BroadcastConfigActivity;

public final class ResetClickListener implements DialogInterface.OnClickListener {
    public final BroadcastConfigActivity activity;
    public final Notice state;
    public final String text;

    public ResetClickListener(BroadcastConfigActivity activity, Notice state, String text) {
        this.activity = activity;
        this.state = state;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BroadcastConfigActivity a = this.activity;
        // Disabled first so repeated taps cannot start a second reset while one runs.
        a.resetButton.setEnabled(false);
        a.resetButton.setText(2131887535);
        a.resetStatusText.setTextColor(a.getColor(2131100543));
        a.resetStatusText.setText(2131887535);
        a.runInBackground(new PlaybackTask3(a, state, text, 10));
    }
}
