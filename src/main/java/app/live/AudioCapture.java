/*
 * Records microphone audio into an in-memory PCM buffer and hands it out as WAV. start builds and
 * starts the AudioRecord first, and only then, under the shared lock, resets the buffer and flags,
 * stores the recorder and launches a worker thread. stopRecording detaches the recorder and worker
 * under that lock, then stops and releases the recorder outside it and waits briefly for the
 * worker. toWav copies the buffer while holding the same lock.
 */
package app.live;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.live.BodyHelpers;

import com.obtaza.ailive.VoiceCloneActivity;

import java.io.ByteArrayOutputStream;

public final class AudioCapture {
    /**
     * Guards buffer, recorder, worker and the flag reset; start and stopRecording swap these
     * fields only while holding it.
     */
    public final Object lock = new Object();
    public final PlaybackAttemptLedger listener;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public AudioRecord recorder;
    public Thread worker;
    public volatile boolean recording, stopping;
    public volatile float level;
    public volatile long startedAt;

    public AudioCapture(PlaybackAttemptLedger listener) { this.listener = listener; }

    /**
     * Starts recording 16 kHz mono 16-bit PCM from the microphone on a worker thread. False when
     * the recorder cannot start (no permission or no microphone).
     */
    public final boolean start() {
        int minBuffer = AudioRecord.getMinBufferSize(AudioUtils.SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord created;
        try {
            // The buffer is at least 6400 bytes even when the platform minimum is smaller; at
            // 16-bit mono that is 3200 samples.
            created = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioUtils.SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 6400));
            // A recorder that failed to initialize is released here because it never reaches the
            // fields that stopRecording releases.
            if (created.getState() != AudioRecord.STATE_INITIALIZED) {
                created.release();
                return false;
            }
            created.startRecording();
        } catch (RuntimeException e) {
            return false;
        }
        // The state is reset only after the recorder has started, so a failed start leaves the
        // previous capture's buffer and fields as they were.
        synchronized (lock) {
            buffer.reset();
            level = 0f;
            startedAt = 0L;
            stopping = false;
            recorder = created;
            recording = true;
            worker = new Thread(new app.sheet.TaskRunnable(17, this), "voice-clone-capture");
            worker.start();
        }
        return true;
    }

    /** What was recorded so far, as a WAV file. */
    public final byte[] toWav() {
        synchronized (lock) {
            return AudioUtils.pcmToWav(buffer.toByteArray());
        }
    }

    public final void stopRecording(int reason) {
        AudioRecord recorder;
        Thread worker;
        synchronized (lock) {
            // A second call finds recording false and recorder null and returns at once, so
            // stopping twice is harmless.
            if (!recording && this.recorder == null) return; recording = false;
            recorder = this.recorder; this.recorder = null;
            worker = this.worker; this.worker = null;
        }
        // Stop and release happen outside the lock; an IllegalStateException from stop is
        // swallowed so that release still runs.
        if (recorder != null) { try { recorder.stop(); } catch (IllegalStateException ignored) {} recorder.release(); }
        // The join is skipped when the worker itself calls this, since a thread joining itself
        // would just wait out the timeout. Otherwise it waits at most one second and restores the
        // interrupt flag if interrupted.
        if (worker != null && worker != Thread.currentThread())
            try { worker.join(1000); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        // A nonzero reason is passed to the listener on the UI thread of the activity held in
        // listener.period; reason 0 stops without notifying anyone.
        if (reason != 0 && listener != null)
            ((VoiceCloneActivity) listener.period).runOnUiThread(new BodyHelpers.RetryRunnable(listener, reason, 7));
    }
}
