/*
 * Plays one slice of PCM bytes through an AudioTrack on a worker thread. It waits until the track
 * has played the slice out, then stops and releases the track and reports the outcome on the
 * owner's main handler. The owner's playing flag is checked throughout, so clearing it ends
 * writing and waiting early and also suppresses the report.
 */
package app.live;

import android.media.AudioTrack;

public final class AudioPlaybackTask implements Runnable {
    public final AudioTrack track;
    public final byte[] buffer;
    public final int offset;
    public final int length;
    public final int frameSize;
    public final int sampleRate;
    public final StatusListener callback;
    public final WavPlayer owner;

    public AudioPlaybackTask(WavPlayer owner, AudioTrack track, byte[] buffer, int offset, int length, int frameSize, int sampleRate, StatusListener callback) {
        this.owner = owner;
        this.track = track;
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.frameSize = frameSize;
        this.sampleRate = sampleRate;
        this.callback = callback;
    }

    public void run() {
        boolean failed = false;

        try {
            this.track.play();
            int written = 0;

            // write may accept fewer bytes than asked, so the loop advances by what was taken. A
            // return of 0 ends the loop without counting as a failure; a negative value is an
            // error.
            while (written < this.length && this.owner.playing) {
                int chunk = this.track.write(this.buffer, this.offset + written, this.length - written);
                if (chunk <= 0) {
                    if (chunk < 0) {
                        failed = true;
                    }
                    break;
                }

                written += chunk;
            }

            if (!failed && this.owner.playing) {
                // Frames are bytes divided by frame size, guarded against zero. Example: 96000
                // bytes at 4 bytes per frame is 24000 frames; at 48000 Hz that is 500 ms, so the
                // wait gives up 1000 ms after it starts.
                int totalFrames = this.length / Math.max(1, this.frameSize);
                long durationMillis = (long) totalFrames * 1000L / (long) this.sampleRate;
                long deadline = System.currentTimeMillis() + durationMillis + 500L;

                // Writing finishes before the audio is heard, so this polls every 20 ms until the
                // playback head reaches the last frame. The extra 500 ms ends the wait if the head
                // never gets there.
                while (this.owner.playing && this.track.getPlaybackHeadPosition() < totalFrames
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20L);
                }
            }
        } catch (InterruptedException ex) {
            // Restore the interrupt flag and finish.
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            // This also covers an ArithmeticException from a zero sample rate.
            failed = true;
        }

        // Read before cleanup: if the owner stopped playback, no summary is posted.
        boolean completedNaturally = this.owner.playing;
        try {
            if (this.track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                this.track.stop();
            }
        } catch (IllegalStateException ignored) {
            // The track is released below regardless.
        }
        // Release runs on every path, including failures and interrupts.
        this.track.release();

        if (completedNaturally) {
            this.owner.mainHandler.post(new SummaryTask(failed, this.callback));
        }
    }
}
