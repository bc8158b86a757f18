package app.live;

/** The QR image whose share link was last made, and the relay generation that made it. */
public final class ImageCache {
    public byte[] bytes;
    public long generation;
}
