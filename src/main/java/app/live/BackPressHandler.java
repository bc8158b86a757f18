/*
 * Handles a back press in one of four ways chosen by actionId, with target holding the object that
 * way needs. The FragmentManager constructor fixes id 3 and starts disabled, so it intercepts
 * nothing until a caller enables it. The activity constructor starts enabled. Ids 0 and 2 hand the
 * press to the activity's own close method, and id 1 only shows a toast, so the back press never
 * closes the update screen. Any other id pops the fragment back stack.
 */
package app.live;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import android.widget.Toast;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.MandatoryUpdateActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.ReferenceScriptActivity;
import androidx.appcompat.app.AppCompatActivity;

public final class BackPressHandler extends OnBackPressedCallback {

    public final int actionId;
    public final Object target;

    public BackPressHandler(FragmentManager manager) {
        super(false);
        this.actionId = 3;
        this.target = manager;
    }

    /**
     * Only ids 0 to 2 suit this constructor, since any other id casts the target to FragmentManager.
     */
    public BackPressHandler(AppCompatActivity baseActivity, int actionId) {
        super(true);
        this.actionId = actionId;
        this.target = baseActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        int actionId = this.actionId;
        Object target = this.target;
        switch (actionId) {
            case 0:
                AiScriptActivity aiScriptActivity = (AiScriptActivity) target;
                int i = AiScriptActivity.DEFAULT_MODE;
                aiScriptActivity.onConfirmExit();
                break;
            case 1:
                Toast.makeText((MandatoryUpdateActivity) target, R.string.toast_update_no_close, 0).show();
                break;
            case 2:
                ReferenceScriptActivity referenceScriptActivity = (ReferenceScriptActivity) target;
                int i2 = ReferenceScriptActivity.initialValue;
                referenceScriptActivity.handleClose();
                break;
            default:
                FragmentManager manager = (FragmentManager) target;
                // Pending transactions run first, so the pop acts on the back stack as it stands
                // after any queued commits.
                manager.executePendingTransactions();
                manager.popBackStackImmediate();
                break;
        }
    }
}
