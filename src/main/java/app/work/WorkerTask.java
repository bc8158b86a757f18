package app.work;

/**
 * A queued job whose result goes back to its target by index: what VoiceTaskRunnable's kinds other
 * than 0 hand on.
 */
public final class WorkerTask {
    public final Receiver target;

    public WorkerTask(Receiver target) {
        this.target = target;
    }

    /** Takes the result of the job with the given index. */
    public interface Receiver {
        void deliver(int index, Object payload);
    }
}
