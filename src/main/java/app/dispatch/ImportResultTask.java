package app.dispatch;

import android.content.Context;
import android.widget.Toast;

import app.live.ChannelSelection;
import app.live.DeviceProfile;
import app.live.DispatchTask;
import app.live.IgnoreListLoader;
import app.live.LiveHelpers;
import app.live.ProfileFragment;
import app.live.RetryController;
import app.live.ServiceException;

import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.StoreInfoActivity;

/**
 * A step of one request, tagged with the request's generation; kind selects the step and what
 * target is.
 */
public final class ImportResultTask implements Runnable {
    public final Object target;
    public final int generation;
    public final int kind;

    public ImportResultTask(Object target, int generation, int kind) {
        this.target = target;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                // Loads the ignore list in the background and hands the result, null on failure,
                // to the screen.
                IgnoreListActivity activity = (IgnoreListActivity) target;
                ChannelSelection selection = null;
                try {
                    selection = (ChannelSelection) activity.fetcher.fetchWithRetry(new IgnoreListLoader(activity));
                } catch (ServiceException | RuntimeException e) {
                }
                activity.runOnMainThread(new DispatchTask(activity, generation, selection, 10));
                return;
            }
            case 3: {
                // A failed task of a generation that is still current resets the controller.
                RetryController controller = (RetryController) target;
                if (generation == controller.generation) {
                    controller.reset();
                }
                return;
            }
            case 4:
                // The page prefetch that DeviceProfile.scheduleSync queued for this generation.
                ((DeviceProfile) target).prefetchPages(generation);
                return;
            case 5: {
                // The channel admin session was stored: the banner shows it.
                ProfileFragment fragment = (ProfileFragment) target;
                Context context = fragment.getContext();
                if (generation != fragment.requestCounter || context == null) {
                    return;
                }
                ProfileFragment.bindBanner(fragment.getView(),
                        LiveHelpers.loadChannelAdminSession(context, fragment.sessionStore.getUsername()));
                return;
            }
            case 6: {
                // The link import is not ready yet: the store screen closes.
                StoreInfoActivity activity = (StoreInfoActivity) target;
                if (generation != activity.requestCounter || activity.isFinishing()) {
                    return;
                }
                activity.setSaving(false);
                Toast.makeText(activity, R.string.link_import_not_ready, Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            }
            case 7:
                MainActivity.onProfileRequestFinished((MainActivity) target, generation);
                return;
            default:
        }
    }
}
