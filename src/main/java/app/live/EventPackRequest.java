package app.live;

import java.util.List;

/**
 * A diagnostic pack to upload: the live session it belongs to, what triggered it and when, the
 * anchor event it is centred on, its sequence number and the events captured with it.
 */
public final class EventPackRequest {
    public final String sessionId;
    public final String trigger;
    public final long triggeredAtMs;
    public final long anchorTimeMs;
    public final long anchorId;
    public final int packSeq;
    public final List events;

    public EventPackRequest(String sessionId, String trigger, long triggeredAtMs, long anchorTimeMs, long anchorId,
                            int packSeq, List events) {
        this.sessionId = sessionId;
        this.trigger = trigger;
        this.triggeredAtMs = triggeredAtMs;
        this.anchorTimeMs = anchorTimeMs;
        this.anchorId = anchorId;
        this.packSeq = packSeq;
        this.events = events;
    }
}
