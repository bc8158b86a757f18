/*
 * Loads the merchant's voice profiles and builds an ordered map from each voice id to a display
 * label. It then posts a BroadcastConfigUpdater to the UI thread with that map, the connection
 * info, the constructor's range values and the refresh flag. Labels come from the aliases in
 * liveSessions, keyed by profile id and looked up for each voice in pastSessions. Any exception
 * during loading is swallowed, so the updater still runs with whatever entries were added before
 * the failure, possibly none.
 */
package app.live;

import com.obtaza.ailive.BroadcastConfigActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BroadcastLoadTask implements Runnable {
    public final BroadcastConfigActivity activity;
    public final long start;
    public final long end;
    public final long offset;
    public final boolean forceRefresh;
    public BroadcastLoadTask(BroadcastConfigActivity broadcastConfigActivity, long start, long end, long offset, boolean forceRefresh) {
        this.activity = broadcastConfigActivity;
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.forceRefresh = forceRefresh;
    }

    @Override

    public final void run() {
        BroadcastConfigActivity broadcastConfigActivity = this.activity;
        Map map = new LinkedHashMap();
        try {
            ChannelSessionData data = broadcastConfigActivity.sessionStore.listProfiles(broadcastConfigActivity.backendUrl, broadcastConfigActivity.merchantId, broadcastConfigActivity.authToken);
            // A later alias with the same id overwrites an earlier one.
            Map aliasById = new LinkedHashMap();
            for (VoiceAlias alias : (List<VoiceAlias>) data.liveSessions) {
                aliasById.put(alias.id, alias.displayName);
            }
            for (CloneVoice voice : (List<CloneVoice>) data.pastSessions) {
                String remoteId = voice.voiceProfileId;
                String label = (String) aliasById.get(remoteId);
                int version = voice.version;
                // Prefer a non-blank alias, else the default label for the voice type
                if (label == null || label.trim().isEmpty()) {
                    if (voice.isClone()) {
                        label = broadcastConfigActivity.getString(2131888260);
                    } else {
                        label = broadcastConfigActivity.getString(2131888259);
                    }
                } else {
                    label = label.trim();
                }
                // Example: alias " Shop A " with version 3 becomes "Shop A · v3"; version 1 or
                // lower adds no suffix.
                if (version > 1) {
                    label += " \u00b7 v" + version;
                }
                // The LinkedHashMap keeps pastSessions order; a repeated voice id keeps its first
                // position but takes the last label.
                map.put(voice.id, label);
            }
        } catch (Exception ignored) {
        }
        ConnectionInfo connectionConfig = broadcastConfigActivity.getConnectionInfo();
        broadcastConfigActivity.runOnUiThread(new BroadcastConfigUpdater(broadcastConfigActivity, map, this.start, this.end, this.offset, connectionConfig, this.forceRefresh));
    }
}
