/*
 * Applies a failed link-import request to LinkImportProgressActivity, with kind choosing among
 * three flows. Each flow first drops the result when requestId no longer equals
 * activity.generation, the activity is finishing or destroyed, or statusCode is 3. Kind 0 handles
 * a failed status check by showing the error in the waiting text and re-arming pollTask. The other
 * kinds re-enable the buttons, open the store product for an already-consumed link, and otherwise
 * show a toast and call schedulePoll.
 */
package app.live;

import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.R;

/** 链接导入页请求失败时的结果处理。 */
public final class LinkImportResultTask2 implements Runnable {
    public final LinkImportProgressActivity activity;
    public final int requestId;
    public final int statusCode;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        // 清除轮询标记；请求已过期或页面已关闭时直接丢弃结果。
        activity.pollScheduled = false;
        if (requestId != activity.generation || activity.isFinishing() || activity.isDestroyed() || statusCode == 3) return;
        // On this path a NOT_FOUND code ends the page with a toast instead of polling again.
        if (error.code.equals("LINK_IMPORT_NOT_FOUND")) {
            Toast.makeText(activity, R.string.import_link_status_not_found, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        // Any other code is shown, as network or generic detail, inside the check-failed text in
        // amber.
        String detail = LiveHelpers.networkOrGenericError(activity, error);
        String message = activity.getString(R.string.import_link_status_check_failed, detail);
        TextView waiting = activity.findViewById(R.id.importLinkWaitingText);
        waiting.setVisibility(android.view.View.VISIBLE);
        waiting.setText(message);
        waiting.setTextColor(activity.getColor(R.color.trust_amber_text));
        // 最多保留一个待执行的轮询任务；页面处于前台时 3 秒后再查一次。
        Handler handler = activity.mainHandler;
        handler.removeCallbacks(activity.pollTask);
        if (activity.resumed) {
            handler.postDelayed(activity.pollTask, 3_000L);
        }
                break;
            }
            case 1: {
        // busy is cleared before the staleness check, so even a dropped result unlocks the page.
        activity.busy = false;
        // 请求已过期或页面已关闭时直接丢弃结果。
        if (requestId != activity.generation || activity.isFinishing() || activity.isDestroyed() || statusCode == 3) return;
        activity.setButtonsEnabled(true);
        switch (error.code) {
            case "LINK_IMPORT_ALREADY_CONSUMED": {
                // An empty liveSlotId skips opening the product, but the page still finishes.
                String slotId = error.getBodyString("liveSlotId");
                if (!slotId.isEmpty()) {
                    ActivityHelper.openStoreProduct(activity,
                            activity.backendUrl, slotId);
                }
                activity.finish();
                break;
            }
            default:
                Toast.makeText(activity,
                        LiveHelpers.linkImportErrorText(activity, error),
                        Toast.LENGTH_LONG).show();
                // Every other code in kind 1 is toasted through linkImportErrorText, and polling
                // is scheduled again.
                activity.schedulePoll();
                break;
        }
                break;
            }
            default: {
        // Kind 2 and above work like kind 1, except that NOT_READING only schedules another poll
        // with no toast, and the message text is chosen per code.
        activity.busy = false;
        // 请求已过期或页面已关闭时直接丢弃结果。
        if (requestId != activity.generation || activity.isFinishing() || activity.isDestroyed() || statusCode == 3) return;
        activity.setButtonsEnabled(true);
        switch (error.code) {
            case "LINK_IMPORT_ALREADY_CONSUMED": {
                String slotId = error.getBodyString("liveSlotId");
                if (!slotId.isEmpty()) {
                    ActivityHelper.openStoreProduct(activity,
                            activity.backendUrl, slotId);
                }
                activity.finish();
                break;
            }
            case "LINK_IMPORT_NOT_READING":
                activity.schedulePoll();
                break;
            default:
                // Three known codes map to fixed strings; any other code falls back to the network
                // or generic error text.
                String message = switch (error.code) {
                    case "LINK_IMPORT_NOT_FOUND" -> activity.getString(R.string.import_link_status_not_found);
                    case "LINK_IMPORT_DISABLED" -> activity.getString(R.string.import_link_status_disabled);
                    case "LINK_IMPORT_NOTHING_READY" -> activity.getString(2131887214);
                    default -> LiveHelpers.networkOrGenericError(activity, error);
                };
                Toast.makeText(activity, message,
                        Toast.LENGTH_LONG).show();
                activity.schedulePoll();
                break;
        }
                break;
            }
        }
    }

    /**
     * Selects the branch of run(): 0, 1, or any other value for the last flow.
     */
    public final int kind;

    public LinkImportResultTask2(LinkImportProgressActivity activity, int requestId, int statusCode, ApiException2 error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.statusCode = statusCode;
        this.error = error;
    }

    public final ApiException2 error;

}
