package app.live;

import java.util.ArrayList;

/**
 * Holds a raw-typed entries list tied to one ConnectionRegistry owner.
 */
public final class PendingAnimations {

    public final ArrayList entries = new ArrayList<>();

    public final ConnectionRegistry owner;

    public PendingAnimations(ConnectionRegistry owner) {
        this.owner = owner;
    }
}
