package app.live;

/**
 * Told each time playback becomes interrupted or settles again.
 */
public interface SnapshotListener {
    void onSnapshot(InterruptionSnapshot snapshot);
}
