/*
 * Builds the live-status panel state on a background thread and hands it to the fragment's UI
 * thread. It loads the recent sessions and walks them in order, looking for the first ended
 * session whose settlement shows activity. It passes the list, plus that session if one is found,
 * to LiveHelpers.buildPanelState. The result goes to UiUpdateTask2 together with the request code,
 * tag and refresh flag given at construction.
 */
package app.live;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

public final class ChannelSyncTask implements Runnable {
   public final LiveStatusFragment service;
   public final Context context;
   public final String channelId;
   public final String accountId;
   public final String token;
   public final int requestCode;
   public final String callbackTag;
   public final boolean forceRefresh;

   public ChannelSyncTask(LiveStatusFragment service, Context context, String channelId, String accountId, String token, int requestCode, String callbackTag, boolean forceRefresh
   ) {
      this.service = service;
      this.context = context;
      this.channelId = channelId;
      this.accountId = accountId;
      this.token = token;
      this.requestCode = requestCode;
      this.callbackTag = callbackTag;
      this.forceRefresh = forceRefresh;
   }

   @Override
   public final void run() {
      LiveStatusFragment host = this.service;
      Context context = this.context;
      String id = this.channelId;
      String key = this.accountId;
      String secret = this.token;
      RequestResult state = null;

      try {
         // The account id is used only for this list request; the per-session reader below is
         // given just the token.
         List<SessionRecord> history = (List<SessionRecord>)host.ruleStore.fetchLiveSessions(5, id, key, secret, "all", null).primary;
         LiveSessionClient reader = new LiveSessionClient(context, host.cookieStore, null, secret);
         Iterator<SessionRecord> iterator = history.iterator();

         while (true) {
            if (!iterator.hasNext()) {
               state = LiveHelpers.buildPanelState(history, null);
               break;
            }

            SessionRecord summary = iterator.next();
            String endText = summary == null ? null : summary.endedAt;
            // Sessions without an end time are skipped and never trigger a settlement fetch.
            if (endText == null || endText.trim().isEmpty()) {
               continue;
            }

            SessionSettlement quota = reader.fetchSession(id, summary.sessionId).settlement;
            // A missing settlement stops the walk with state still null, the same outcome as an
            // exception.
            if (quota == null) {
               break;
            }

            // A session with zero duration, zero billed seconds and zero interactions is passed
            // over, and the next ended one is tried. If none qualifies, the panel is built with no
            // session.
            if (summary.durationSeconds > 0L || quota.billedSeconds > 0L || quota.interactionCount > 0L) {
               DraftRecoveryStore session = new DraftRecoveryStore(
                  LiveHelpers.parseEpochMillis(summary.startedAt),
                  LiveHelpers.parseEpochMillis(summary.endedAt),
                  quota.openSeconds,
                  quota.billedSeconds,
                  quota.endMode,
                  quota.interactionCount,
                  summary.statusReasonCode
               );
               state = LiveHelpers.buildPanelState(history, session);
               break;
            }
         }
      } catch (Exception e) {
         state = null;
      }

      // This runs on every path, so the UI always gets a reply; state is null after a failure.
      host.runOnUi(new UiUpdateTask2(host, this.requestCode, state, this.callbackTag, this.forceRefresh));
   }
}
