/*
 * Plays 16-bit PCM WAV bytes through a streaming AudioTrack on its own thread. play() first stops
 * any current playback, validates the header, sizes a buffer, creates the track, and then under
 * lock publishes the track and starts the playback task. stop() clears the shared fields under
 * lock, then stops and releases the track and waits briefly for the thread outside the lock. The
 * listener hears failures here; success reporting is left to the playback task.
 */
package app.live;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

public final class WavPlayer {
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final Object lock = new Object();
  public AudioTrack track;
  public Thread playerThread;
  public volatile boolean playing;

  public final boolean play(byte[] wav, StatusListener listener) {
    stop();
    final WavHeader header;
    try {
      header = AudioUtils.parseWavHeader(wav);
    } catch (IllegalArgumentException exception) {
      listener.onFailure("invalid_wav");
      return false;
    }
    // Only uncompressed PCM (format 1) at 16 bits is accepted; anything else reports invalid_wav.
    if (header.audioFormat != 1 || header.bitsPerSample != 16) {
      listener.onFailure("invalid_wav");
      return false;
    }
    int dataOffset = header.dataOffset;
    int dataSize = header.dataSize;
    int sampleRate = header.sampleRate;
    int channels = header.channels;
    int channelMask = channels >= 2
            ? AudioFormat.CHANNEL_OUT_STEREO
            : AudioFormat.CHANNEL_OUT_MONO;
    // Two bytes per sample per channel, so mono gives 2 and stereo gives 4. Zero channels still
    // counts as 1.
    int frameSize = Math.max(1, channels) * 2;
    int minimumBuffer = AudioTrack.getMinBufferSize(
        sampleRate,
        channelMask,
        AudioFormat.ENCODING_PCM_16BIT
    );
    if (minimumBuffer <= 0) {
      listener.onFailure("unsupported_output");
      return false;
    }
    // At least half a second of audio. For example 16000 Hz mono gives 8000 × 2 = 16000 bytes,
    // unless the platform minimum is larger.
    int bufferSize = Math.max(minimumBuffer, Math.max(1, sampleRate / 2) * frameSize);
    final AudioTrack newTrack;
    try {
      newTrack = new AudioTrack(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build(),
          new AudioFormat.Builder()
              .setSampleRate(sampleRate)
              .setChannelMask(channelMask)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .build(),
          bufferSize,
          AudioTrack.MODE_STREAM,
          AudioManager.AUDIO_SESSION_ID_GENERATE
      );
    } catch (IllegalArgumentException | UnsupportedOperationException exception) {
      listener.onFailure("output_init_failed");
      return false;
    }
    // A track that failed to initialize is released at once, so it never reaches the shared
    // fields.
    if (newTrack.getState() != AudioTrack.STATE_INITIALIZED) {
      newTrack.release();
      listener.onFailure("output_init_failed");
      return false;
    }
    // The track and thread are published together under the lock, so a concurrent stop() sees both
    // or neither.
    synchronized (lock) {
      track = newTrack;
      playing = true;
      playerThread = new Thread(new AudioPlaybackTask(this, newTrack, wav, dataOffset, dataSize, frameSize, sampleRate, listener), "pcm-wav-player");
      playerThread.start();
      return true;
    }
  }

  public final void stop() {
    Thread threadToJoin;
    AudioTrack trackToRelease;
    synchronized (lock) {
      playing = false;
      threadToJoin = playerThread;
      trackToRelease = track;
      playerThread = null;
      track = null;
    }
    // The track is stopped and released outside the lock so a slow release does not block other
    // callers. IllegalStateException from stop() is ignored so release() still runs.
    if (trackToRelease != null) {
      try {
        if (trackToRelease.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
          trackToRelease.stop();
        }
      } catch (IllegalStateException ignored) {
      }
      trackToRelease.release();
    }
    // The player thread is not joined when stop() runs on that thread itself, since a self-join
    // would wait out the full timeout. Other joins wait at most 500 ms and restore the interrupt
    // flag if interrupted.
    if (threadToJoin != null && threadToJoin != Thread.currentThread()) {
      try {
        threadToJoin.join(500);
      } catch (InterruptedException exception) {
        Thread.currentThread().interrupt();
      }
    }
  }

}
