/*
 * Mutable holder pairing a byte array with a long timestamp; no invariants are enforced.
 */
package app.live;

public final class CachedBytes {
    public byte[] data;
    public long timestamp;
}
