/*
 * Mutable session record of two timestamps, an untyped item list and an active flag.
 */
package app.live;

import java.util.ArrayList;

public final class SessionState {
    public long lastTime;
    public long startTime;

    /**
     * Synchronized so the three fields clear together; startTime is left as it was.
     */
    public synchronized void reset() {
        this.items.clear();
        this.active = false;
        this.lastTime = 0;
    }

    public final ArrayList items = new ArrayList<>();

    public boolean active;

}
