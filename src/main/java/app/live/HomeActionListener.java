/*
 * Click listener for overlay controls; the action index picks what a tap does on the
 * OverlayController host. Taps can open the main screen, send a resume or pause request to
 * AssistantForegroundService, or open the channel connect screen with a recovered or default
 * backend URL and the saved token. They can also start the service, finish the assistant in one of
 * three modes, or toggle and persist the expanded state.
 */
package app.live;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.WeChatChannelsConnectActivity;

public final class HomeActionListener implements View.OnClickListener {
    /**
     * Values 0 to 6 map to fixed operations; any other value toggles expansion.
     */
    public final int action;
    public final OverlayController host;

    public HomeActionListener(OverlayController host, int action) { this.action = action; this.host = host; }

    @Override
    public final void onClick(View v) {
        switch(this.action) {
            case 0 -> {
                this.host.getClass();
                Context context = this.host.appContext;
                Intent intent = new Intent(context, MainActivity.class).addFlags(872415232);
                context.startActivity(intent);
            }
            case 1 -> {
                Context context = this.host.appContext;
                Intent pauseIntent;
                long[] values = AssistantForegroundService.timings;
                // While the host is animating, a tap sends the resume action, otherwise the pause
                // action.
                if (this.host.animating) {
                    pauseIntent = new Intent(context, AssistantForegroundService.class)
                            .setAction("com.obtaza.ailive.action.RESUME_PLAYBACK");
                } else {
                    pauseIntent = new Intent(context, AssistantForegroundService.class)
                            .setAction("com.obtaza.ailive.action.PAUSE_PLAYBACK");
                }
                context.startService(pauseIntent);
            }
            case 2 -> {
                RecoverySession recovery = LiveHelpers.loadLiveSessionRecovery(this.host.appContext);
                String recoveredUrl = "";
                if (recovery != null) {
                    // Trimming means a recovered URL made only of spaces counts as empty and the
                    // default is used.
                    recoveredUrl = recovery.backendUrl.trim();
                }
                // A non-blank recovered backend URL wins over the default backend URL.
                String backendUrl = !recoveredUrl.isEmpty() ? recoveredUrl : LiveHelpers.defaultBackendUrl(this.host.appContext);
                // The token is read from the credential store on each tap rather than kept in the
                // listener.
                String savedToken = new CommercialCredentialStore(this.host.appContext).getToken();
                Intent liveIntent = WeChatChannelsConnectActivity.createIntent(this.host.appContext, backendUrl, savedToken, false, false).addFlags(872415232);
                this.host.appContext.startActivity(liveIntent);
            }
            case 3 -> { Context context = this.host.appContext; context.startService(AssistantForegroundService.startIntent(context)); }
            // The three finish modes differ only by the string passed to finishAssistant.
            case 4 -> this.host.finishAssistant("immediate");
            case 5 -> this.host.finishAssistant("drain");
            case 6 -> this.host.finishAssistant("continue");
            default -> {
                // The XOR-assign flips expanded and yields the new value, which is saved under
                // overlay_expanded before the view is updated, so the stored flag matches what is
                // shown.
                boolean newState = this.host.expanded ^= true;
                this.host.prefs.prefs.edit().putBoolean("overlay_expanded", newState).apply();
                this.host.applyExpandedState();
                this.host.scheduleUpdate(false);
            }
        }
    }
}
