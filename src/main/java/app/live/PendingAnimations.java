package app.live;

import java.util.ArrayList;

/**
 * Holds a raw-typed entries list tied to one PendingStartRequest owner.
 */
public final class PendingAnimations {

    public final ArrayList entries = new ArrayList<>();

    public final PendingStartRequest owner;

    public PendingAnimations(PendingStartRequest owner) {
        this.owner = owner;
    }
}
