/*
 * Tracks a playback state code and the timestamps of its transitions, moving between states in
 * response to events.
 */
package app.live;

import app.util.EnumOrdinals;


public final class PlaybackState {
    public long markMs;
    public boolean closed;
    public boolean paused;
    public int state;
    public long startMs;
    public int kind;
    public long offsetMs;

    public void setState(int state, long ts) {
        // Repeated states are ignored, so startMs and markMs keep the timestamps of the first
        // transition.
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (state == 5) {
            this.startMs = ts;
            this.paused = false;
        }
        if (state == 3 || state == 6) {
            this.markMs = ts;
        }
    }

    public void onEvent(int event, long ts) {
        int current = this.state;
        if (current == 7) {
            return;
        }
        // State 7 ignores all events; state 6 accepts only the raw event 1, and the rest are
        // mapped through their ordinal.
        if (current == 6 && event != 1) {
            return;
        }
        int role = EnumOrdinals.ordinal(event);
        if (role == 0) {
            setState(4, ts);
        } else if (role != 1) {
            if (role != 2) {
                return;
            }
            setState(3, ts);
        } else {
            // Role 1 resets only from state 3 or 4.
            if (this.state != 3 && this.state != 4) {
                return;
            }
            reset(ts);
        }
    }

    public void reset(long ts) {
        if (this.state == 7) {
            return;
        }
        // reset writes the fields directly instead of going through setState, so it sets markMs
        // itself and also clears offsetMs.
        this.state = 1;
        this.offsetMs = 0L;
        this.startMs = 0L;
        this.paused = false;
        this.markMs = ts;
    }
}
