package app.livecollector;

import app.dispatch.ImportResultTask;
import app.live.ApiException5;
import app.live.BroadcastResult;
import app.live.DispatchTask;
import app.live.ProfileFragment;
import app.live.ResultCallback2;

import com.obtaza.ailive.MainActivity;

/**
 * Two jobs under one name, picked by kind. As a result holder (kinds 1 and 6) it carries a result
 * code and the object that goes with it, such as the session snapshot or the exception. As the
 * ProfileFragment update-check callback (kind 5) target is the fragment and code the request id
 * that the answer is posted back with. As the MainActivity profile callback (kind 3) either answer
 * ends the request with that id.
 */
public final class CollectorHandler implements ResultCallback2 {
    public final int kind;
    public final int code;
    public final Object target;

    public CollectorHandler(int code, Object target, int kind) {
        this.kind = kind;
        this.code = code;
        this.target = target;
    }

    public CollectorHandler(Object target, int requestId, int kind) {
        this.kind = kind;
        this.code = requestId;
        this.target = target;
    }

    @Override
    public void onResult(ApiException5 error) {
        if (kind == 3) {
            finishProfileRequest();
            return;
        }
        ((ProfileFragment) target).runOnUi(new DispatchTask(this, code, error, 20));
    }

    @Override
    public void onFailure(BroadcastResult result) {
        if (kind == 3) {
            finishProfileRequest();
            return;
        }
        ((ProfileFragment) target).runOnUi(new DispatchTask(this, code, result, 19));
    }

    private void finishProfileRequest() {
        MainActivity activity = (MainActivity) target;
        activity.runOnUiThread(new ImportResultTask(activity, code, 7));
    }
}
