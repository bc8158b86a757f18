/*
 * Runs a session check for a RetryController in two steps: kind 0 resubmits itself as kind 1
 * through owner.execute, and kind 1 acts only while the controller is stopped, its generation
 * still matches and userId passes retryCodes.
 */
package app.live;

public final class SessionCheckTask implements Runnable {

    public final int kind;
    public final RetryController owner;
    public final int userId;
    public final long generation;

    public SessionCheckTask(RetryController owner, int userId,
                            long generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.userId = userId;
        this.generation = generation;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                // 交给控制器执行实际检查
                owner.execute(new SessionCheckTask(owner, userId, generation, 1));
                return;
            }
            default: {
                // Any mismatch returns silently, so a check queued before the controller's
                // generation changed does nothing.
                if (!owner.retryCodes.test(userId) || generation != owner.generation
                        || !owner.stopped) return;
                // resumeCodes chooses between clearing stopped and calling recovery, or resetting
                // the controller and sending the login-expired message through reporter.
                if (owner.resumeCodes.test(userId)) {
                    owner.stopped = false;
                    owner.recovery.accept(userId);
                } else {
                    owner.reset();
                    owner.reporter.accept(userId, "登录已失效，请重新登录。");
                }
                return;
            }
        }
    }
}
