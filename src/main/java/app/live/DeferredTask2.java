/*
 * Runs one of three deferred jobs chosen by mode, casting the generic Object fields back to the
 * types that mode expects. Mode 0, when the session generation still matches and the session is
 * active, not stopping and not paused, rebuilds a ChannelConfig from a PlatformEventRelay's
 * service state and applies it. Mode 1 is always set by the typed constructor. It loads ignored
 * accounts for one platform and posts the count back through the fragment's runOnUi. Other modes
 * restore a VoiceCloneActivity's controls after a voice-clone request, showing either idle status
 * or an error.
 */
package app.live;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.R;
import com.obtaza.ailive.VoiceCloneActivity;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class DeferredTask2 implements Runnable {
  public final int mode;
  public final Object owner;
  /**
   * Holds the username in mode 0, a Context in mode 1, and the status TextView otherwise.
   */
  public final Object context;
  /**
   * Holds the uid in mode 0, the token in mode 1, and the URL EditText otherwise; second and third
   * shift the same way.
   */
  public final Object first;
  public final Object second;
  public final Object third;
  /**
   * Holds the password in mode 0, the Platform in mode 1, and the failure Exception otherwise.
   */
  public final Serializable payload;
  /**
   * Holds the session generation in mode 0, the index handed back to ResultRunnable in mode 1, and
   * the method code otherwise.
   */
  public final int index;

  public DeferredTask2(LiveStatusFragment owner, Context context, String first, String second, String third, Platform payload, int index) {
    this.mode = 1;
    this.owner = owner;
    this.context = context;
    this.first = first;
    this.second = second;
    this.third = third;
    this.payload = payload;
    this.index = index;
  }

  /**
   * Takes its arguments in a different order from the typed constructor: owner, index, first to
   * third, context, payload, then mode.
   */
  public DeferredTask2(Object owner, int index, Object first, Object second, Object third, Object context, Serializable payload, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.index = index;
    this.first = first;
    this.second = second;
    this.third = third;
    this.context = context;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0: {
        PlatformEventRelay relay = (PlatformEventRelay) this.owner;
        int generation = this.index;
        String uid = (String) this.first;
        String text = (String) this.second;
        String url = (String) this.third;
        String username = (String) this.context;
        String password = (String) this.payload;
        // A generation mismatch means the session was restarted after this task was queued, so the
        // stale update is dropped, as it is for an inactive, stopping or paused session.
        if (generation != relay.service.sessionGeneration
            || !relay.service.isSessionActive()
            || relay.service.stopping
            || relay.service.paused) {
          return;
        }

        ChannelConfig intent = new ChannelConfig(relay.service.currentStatus.name,
            relay.service.currentTitle(), relay.service.decorateStatusText(uid), true,
            relay.service.liveRoomId, text, url, username, relay.service.currentStatus.scheme, relay.service.paused, password);
        relay.service.applyChannelConfig(intent, false);
        return;
      }
      case 1: {
        LiveStatusFragment fragment = (LiveStatusFragment) this.owner;
        Context activity = (Context) this.context;
        String token = (String) this.first;
        String uid = (String) this.second;
        String url = (String) this.third;
        Platform platform = (Platform) this.payload;
        int index = this.index;
        // Stays -1 when the client call throws, so the UI receives -1 instead of a count.
        int count = -1;
        try {
          LiveSessionClient accountsClient = new LiveSessionClient(activity, fragment.cookieStore, null, token);
          List<?> ignored = (List<?>) accountsClient.loadIgnoredAccounts(uid, url)
              .itemsByPlatform.get(platform);
          // A platform with no entry counts as 0 ignored accounts.
          if (ignored == null) ignored = Collections.emptyList();
          count = ignored.size();
        } catch (Exception ignored) {
        }

        fragment.runOnUi(new ResultRunnable(fragment, index, platform,
            count, 4));
        return;
      }
      default: {
        VoiceCloneActivity cloneActivity = (VoiceCloneActivity) this.owner;
        int method = this.index;
        EditText urlInput = (EditText) this.first;
        TextView secondaryAction = (TextView) this.second;
        TextView primaryAction = (TextView) this.third;
        TextView statusText = (TextView) this.context;
        Exception error = (Exception) this.payload;
        if (cloneActivity.isFinishing() || cloneActivity.isDestroyed()) {
          return;
        }
        cloneActivity.setBusy(false);
        // Method 2 resets the screen to idle rather than showing an error; the URL input is
        // enabled only while no audio file is chosen.
        if (method == 2) {
          urlInput.setEnabled(cloneActivity.audioFile == null);
          secondaryAction.setEnabled(true);
          primaryAction.setEnabled(true);
          statusText.setTextColor(cloneActivity.getColor(R.color.host_text_faint));
          statusText.setText(R.string.voice_clone_status_idle);
          cloneActivity.showStatus(cloneActivity.getString(R.string.voice_clone_status_idle), false);
        } else {
          urlInput.setEnabled(cloneActivity.audioFile == null);
          secondaryAction.setEnabled(true);
          primaryAction.setEnabled(true);
          if (error instanceof VoiceServiceException voiceError) {
            // A terminal subscription error hides the status text and opens the activation dialog
            // instead of showing the error, then returns.
            if (SubscriptionStatus.isTerminalState(voiceError.errorCode)) {
              statusText.setVisibility(8);
              cloneActivity.showStatus("", false);
              LiveHelpers.showActivationDialog(cloneActivity, cloneActivity.backendUrl,
                  3, voiceError.errorCode,
                  error.getMessage());
              return;
            }
          }
          statusText.setTextColor(cloneActivity.getColor(R.color.error));
          String message = error.getMessage();
          // A null or blank message is replaced by a fixed fallback text; any other message is
          // trimmed, for example "  timeout " becomes "timeout".
          statusText.setText(cloneActivity.getString(R.string.voice_clone_error_format,
              message == null || message.trim().isEmpty() ? "未知错误"
                  : message.trim()));
          statusText.setVisibility(0);
          String message2 = error.getMessage();
          cloneActivity.showStatus(cloneActivity.getString(R.string.voice_clone_error_format,
              message2 == null || message2.trim().isEmpty() ? "未知错误"
                  : message2.trim()), true);
        }
        return;
      }
    }
  }
}
