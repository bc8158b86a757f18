package app.live;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import activityhooks.ActivityHooks;
import activityhooks.LifecycleHook;
import callbacks.CallbackTask;

import java.lang.reflect.Method;

/**
 * Runnable that finishes the activity for kind 0 and recreates it for any other kind.
 */
public final class ActivityRestarter implements Runnable {
    public final int kind;

    public final Activity activity;

    public ActivityRestarter(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.finish();
                return;
            default:
                final Activity target = this.activity;
                // Nothing is done for an activity that is already finishing.
                if (target.isFinishing()) {
                    return;
                }
                final Handler handler = ActivityHooks.handler;
                final Method resumeMethod = ActivityHooks.method;
                final int sdkInt = Build.VERSION.SDK_INT;
                // From API 28 on, only the plain recreate is used and the hooks are never touched.
                if (sdkInt >= 28) {
                    target.recreate();
                    return;
                }
                // On API 26 and 27 the hooked path needs the reflected method; without it only the
                // plain recreate remains.
                boolean canHookResume = !((sdkInt == 26 || sdkInt == 27) && resumeMethod == null);
                if (canHookResume && (ActivityHooks.primaryField != null || ActivityHooks.secondaryField != null)) {
                    // Relaunch through the hooked activity thread; any failure falls back to a plain recreate.
                    try {
                        final Object token = ActivityHooks.activities.get(target);
                        // The record is looked up only when a token was found. A null token or
                        // record falls through to the plain recreate below.
                        final Object clientRecord = token == null ? null : ActivityHooks.instances.get(target);
                        if (clientRecord != null) {
                            final Application application = target.getApplication();
                            final LifecycleHook hook = new LifecycleHook(target);
                            // The hook is registered before the relaunch starts.
                            application.registerActivityLifecycleCallbacks(hook);
                            handler.post(new CallbackTask(hook, 6, token));
                            final boolean movePrimaryIntoArguments = sdkInt == 26 || sdkInt == 27;
                            try {
                                if (movePrimaryIntoArguments) {
                                    resumeMethod.invoke(clientRecord, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                } else {
                                    // Below API 26 the hooked path still recreates normally, with
                                    // the hook registered around it.
                                    target.recreate();
                                }
                            } finally {
                                // Posted from finally, so the follow-up task is queued even when
                                // the relaunch throws. The exception then leads to the plain
                                // recreate.
                                handler.post(new CallbackTask(application, 7, hook));
                            }
                            return;
                        }
                    } catch (Throwable throwable) {
                        // handled by the plain recreate below
                    }
                }
                target.recreate();
        }
    }
}
