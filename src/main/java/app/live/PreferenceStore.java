/*
 * Wraps one SharedPreferences file, and the constructor decides which: update_gate_store for a
 * plain Context, live_platform_defaults for the broadcast config screen, or
 * playback_evidence_store for the foreground service. All three open the file through the
 * application context, and all writes use apply(), so the disk write happens asynchronously.
 * Account data is stored as two keys per account, each suffixed with the normalized account key.
 * clearAccount, loadAccount and saveAccount therefore all normalize first so they address the same
 * entries.
 */
package app.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.BroadcastConfigActivity;

public final class PreferenceStore {
    public final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getApplicationContext().getSharedPreferences("update_gate_store", 0);
    }

    /**
     * Null and whitespace-only keys both normalize to "", so they share one account slot.
     */
    public static String normalize(String str) {
        return str == null ? "" : str.trim();
    }

    public final void clearAccount(String str) {
        String normalize = normalize(str);
        this.prefs.edit().remove("wx_finder_username_" + normalize).remove("wx_nickname_" + normalize).apply();
    }

    public final String readValue(String str) {
        return this.prefs.getString(str, "");
    }

    public final ChannelsAccount loadAccount(String str) {
        String normalize = normalize(str);
        // Missing keys read as "" before being passed to ChannelsAccount.create.
        return ChannelsAccount.create(this.prefs.getString("wx_finder_username_" + normalize, ""), this.prefs.getString("wx_nickname_" + normalize, ""));
    }

    public final void saveString(String str, String str2) {
        this.prefs.edit().putString(str, str2).apply();
    }

    /**
     * Saving null deletes both entries for the account instead of writing empty strings.
     */
    public final void saveAccount(String str, ChannelsAccount channelsAccount) {
        String normalize = normalize(str);
        if (channelsAccount == null) {
            clearAccount(str);
        } else {
            // accountId goes under the finder-username key and finderId under the nickname key;
            // loadAccount passes those two keys to create in this same order.
            this.prefs.edit().putString("wx_finder_username_" + normalize, channelsAccount.accountId).putString("wx_nickname_" + normalize, channelsAccount.finderId).apply();
        }
    }

    public final void saveUpdateInfo(BroadcastResult broadcastResult) {
        boolean z = broadcastResult.success;
        SharedPreferences sharedPreferences = this.prefs;
        // Only a result that is both successful and mandatory is stored; any other result clears
        // the whole file, including any account entries kept in it.
        if (z && broadcastResult.mandatory) {
            sharedPreferences.edit().putBoolean("mandatory_pending", true).putInt("version_code", broadcastResult.versionCode).putString("version_name", broadcastResult.versionName).putString("release_notes", broadcastResult.releaseNotes).putString("download_url", broadcastResult.downloadUrl).apply();
        } else {
            sharedPreferences.edit().clear().apply();
        }
    }

    public PreferenceStore(BroadcastConfigActivity broadcastConfigActivity) {
        this.prefs = broadcastConfigActivity.getApplicationContext().getSharedPreferences("live_platform_defaults", 0);
    }

    public PreferenceStore(AssistantForegroundService assistantForegroundService) {
        this.prefs = assistantForegroundService.getApplicationContext().getSharedPreferences("playback_evidence_store", 0);
    }
}
