package app.live;

/** The assistant's audio output as the realtime link reports it: enabled while the output is paused. */
public final class MediaState {
    public volatile boolean enabled;
}
