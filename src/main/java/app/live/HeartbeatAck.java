/*
 * Heartbeat acknowledgement: passes its fields to BaseSubscription with "heartbeat_ack" as the
 * second argument, and keeps a UsageLimits payload readable through a getter.
 */
package app.live;

public final class HeartbeatAck extends BaseSubscription { public final UsageLimits ackPayload;
    public HeartbeatAck(int id, String type, String appVersion, long requestedChunkSeconds, long estimatedTtsReserveSeconds, UsageLimits ackPayload) { super(id, "heartbeat_ack", type, appVersion, requestedChunkSeconds, estimatedTtsReserveSeconds);  this.ackPayload = ackPayload;  }
    public final UsageLimits getAckPayload() {
       return ackPayload;
   }
}
