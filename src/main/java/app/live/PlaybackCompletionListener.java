package app.live;

import android.media.MediaPlayer;
import android.os.SystemClock;

import com.obtaza.ailive.AssistantForegroundService;

/**
 * Completion listener for media players: kind 0 hands the completed item to the foreground
 * service's executor; the other kinds post the completion, with the player's position and
 * timestamps, to the playback engine's handler.
 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

  /**
   * kind decides how owner and callback are cast. A mismatched pair throws ClassCastException when
   * playback completes.
   */
  public final int kind;
  public final Object owner;
  public final Object callback;

  public PlaybackCompletionListener(Object owner, int kind, Object callback) {
    this.kind = kind;
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    switch (kind) {
      case 0:
        {
          AssistantForegroundService service = (AssistantForegroundService) owner;
          AudioTrackInfo item = (AudioTrackInfo) callback;
          service.executor.execute(
              new AssistantServiceTask(
                  service,
                  item,
                  1));
          break;
        }
      case 1:
        {
          GaplessPlaybackEngine engine = (GaplessPlaybackEngine) owner;
          MatchRequest request = (MatchRequest) callback;
          // Position and both clocks are read inside the completion callback, before posting. This
          // way they reflect the moment of completion, not the moment the handler runs.
          int position = GaplessPlaybackEngine.currentPosition(player);
          long nanos = SystemClock.elapsedRealtimeNanos();
          long wallMs = System.currentTimeMillis();
          engine.handler.post(
              new PlaybackDispatch(
                  engine,
                  request,
                  player,
                  position,
                  nanos,
                  wallMs,
                  0));
          break;
        }
      // Every kind other than 0 and 1 is treated as LegacyGaplessEngine. Its dispatch passes 1
      // as the last argument, where kind 1 passes 0.
      default:
        {
          LegacyGaplessEngine engine = (LegacyGaplessEngine) owner;
          MatchRequest request = (MatchRequest) callback;
          int position = LegacyGaplessEngine.safePosition(player);
          long nanos = SystemClock.elapsedRealtimeNanos();
          long wallMs = System.currentTimeMillis();
          engine.playerHandler.post(
              new PlaybackDispatch(
                  engine,
                  request,
                  player,
                  position,
                  nanos,
                  wallMs,
                  1));
          break;
        }
    }
  }
}
