package app.live;

/**
 * Told of each new state of the assistant request (AssistantRepository's listeners).
 */
public interface SnapshotListener {
    void onSnapshot(TaskSnapshot snapshot);
}
