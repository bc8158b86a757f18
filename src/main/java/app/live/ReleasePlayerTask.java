/*
 * Releases one MediaPlayer. Mode 0 and any mode other than 1 catch and drop an exception from
 * release, while mode 1 lets it reach whichever thread runs the task.
 */
package app.live;

import android.media.MediaPlayer;

public final class ReleasePlayerTask implements Runnable {
    public final int mode;
    public final MediaPlayer player;

    public ReleasePlayerTask(MediaPlayer player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MediaPlayer p2 = player;
                try {
                    p2.release();
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                // Unlike the other modes, a failure here is not caught.
                player.release();
                return;
            default:
                MediaPlayer p3 = player;
                try {
                    p3.release();
                    return;
                } catch (Exception unused2) {
                    return;
                }
        }
    }
}
