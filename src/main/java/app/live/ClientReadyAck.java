/*
 * Event of type "client_ready_ack" that adds an ack id and a list of payload items to the base
 * fields held by BaseSubscription.
 */
package app.live;

import java.util.List;

public final class ClientReadyAck extends BaseSubscription {
   public final String ackId;
   public final List payloadItems;

   public ClientReadyAck(int eventSeq, String deviceId, String version, long sentAt, long deliveredAt, String meta, List message) {
      super(eventSeq, "client_ready_ack", deviceId, version, sentAt, deliveredAt);
      this.ackId = meta;
      this.payloadItems = message;
   }
}
