/*
 * Click handler for the link-import pick screen. The activity's busy flag gates both the confirm
 * path and the confirmation dialog. Confirm sets the busy flag, increments requestId and queues a
 * BackgroundTask2 with the session token, the active names and that id.
 */
package app.live;

import android.view.View;

import app.sheet.SheetAnimator;

import com.obtaza.ailive.LinkImportPickActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * LinkImportPickActivity 点击动作的统一实现。按 kind 分派：
 * <ul>
 *   <li>{@link #KIND_BACK}    —— 返回键：关闭页面。</li>
 *   <li>{@link #KIND_CONFIRM} —— 确认：把当前选中的条目交给后台执行器处理。</li>
 *   <li>其余 —— 未在处理中时弹出确认对话框。</li>
 * </ul>
 */
public final class LinkImportClickListener implements View.OnClickListener {

    private static final int KIND_BACK = 0;
    private static final int KIND_CONFIRM = 1;

    public final int kind;
    public final LinkImportPickActivity activity;

    public LinkImportClickListener(LinkImportPickActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case KIND_BACK: {
                int flag = LinkImportPickActivity.DEFAULT_STATE;
                activity.finish();
                break;
            }
            case KIND_CONFIRM: {
                LinkImportPickActivity activity = this.activity;
                DraftRecoveryStore selection = activity.selection;
                Executor executor = activity.executor;
                // Ignored while a request is running or before any selection exists.
                if (activity.busy || selection == null) {
                    return;
                }
                Set selected = (LinkedHashSet) selection.secondary;
                // The selection must be non-empty and no larger than the primary SheetAnimator's
                // pendingState, and an executor must exist. For example, with a limit of 3, four
                // selected items do nothing.
                if (selected.isEmpty()
                        || selected.size() > ((SheetAnimator) selection.primary).pendingState
                        || executor == null) {
                    return;
                }
                // Busy is set and the views refreshed before queuing, so a second tap returns at
                // the busy check above.
                activity.busy = true;
                activity.refreshViews();
                // The incremented counter value is given to the task as its request id.
                int requestId = ++activity.requestId;
                String token = (String) activity.session.method;
                ArrayList names = selection.collectActiveNames();
                executor.execute(new BackgroundTask2(
                        activity, token, names, requestId, selection, 1));
                break;
            }
            default:
                // The confirmation dialog opens only when no request is running.
                if (!activity.busy) {
                    ViewUtils.showConfirmDialog(activity,
                            new LinkImportTask2(activity, 0));
                }
                break;
        }
    }
}
