package app.live;

import java.util.List;

/**
 * A merchant's slot list as fetched or read back from the "live-slots.list.v1" cache: the raw
 * JSON (what the cache keeps), the slots, the current slot (a CandidateStatus whose status is the
 * slot id, label its title and reason the time it started, or null), the processing state of a
 * generation (MessageText: "processing" or "completed"), the id of the slot that is being prepared
 * (MessageText) and the running link import, if any.
 */
public final class DecodedSlotsPayload {
    public final String json;
    public final List slots;
    public final Object current;
    public final Object message;
    public final Object fallbackMessage;
    public final Object importState;

    public DecodedSlotsPayload(String json, List slots, Object current, Object message, Object fallbackMessage,
            Object importState) {
        this.json = json;
        this.slots = slots;
        this.current = current;
        this.message = message;
        this.fallbackMessage = fallbackMessage;
        this.importState = importState;
    }
}
