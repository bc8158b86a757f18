/*
 * Finishes an ignore-list apply on the UI side. It clears the busy flag, picks a toast from the
 * ApplyRepliesResult and stores the returned entries for one platform in the selection. It then
 * rebinds the screen and may run onDone. A null result, or one with nothing added and nothing
 * already present, only shows the fallback message and skips rebinding and onDone.
 */
package app.live;

import com.obtaza.ailive.IgnoreListActivity;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public final class IgnoreListUpdater implements Runnable {
    public final IgnoreListActivity activity;

    public final ApplyRepliesResult result;
    public final String fallbackMessage;

    public final Platform filter;
    public final Runnable onDone;
    public final boolean autoClose;
    public IgnoreListUpdater(IgnoreListActivity ignoreListActivity, ApplyRepliesResult applyRepliesResult, String str, Platform filter, Runnable runnable, boolean z) {
        this.activity = ignoreListActivity;
        this.result = applyRepliesResult;
        this.fallbackMessage = str;
        this.filter = filter;
        this.onDone = runnable;
        this.autoClose = z;
    }

    @Override

    public final void run() {
        IgnoreListActivity ignoreListActivity = this.activity;
        ApplyRepliesResult applyRepliesResult = this.result;
        String str = this.fallbackMessage;
        Platform filter = this.filter;
        boolean z = this.autoClose;
        ignoreListActivity.busy = false;
        ZoneId zoneId = DateFormats.SHANGHAI_ZONE;
        String s = null;
        if(applyRepliesResult == null){
            s = null;
        } else {
            ArrayList added = applyRepliesResult.added;
            // When items were added, a live-session count above zero wins. Otherwise a single item
            // is named by its secondText, and several items give the count form; for example, 3
            // added items pass 3.
            if(!added.isEmpty()) {
                if(applyRepliesResult.appliedToLiveSessions > 0) {
                    s = ignoreListActivity.getString(2131887000);
                } else if(added.size() == 1) {
                    s = ignoreListActivity.getString(2131887002, ((LabelSet)added.get(0)).secondText);
                } else {
                    s = ignoreListActivity.getString(2131887001, Integer.valueOf(added.size()));
                }
            } else {
                ArrayList alreadyPresent = applyRepliesResult.alreadyPresent;
                s = null;
                if(!alreadyPresent.isEmpty()) {
                    // With nothing added, only the first already-present item is named.
                    s = ignoreListActivity.getString(2131887003, ((LabelSet)alreadyPresent.get(0)).secondText);
                }
            }
        }
        if(applyRepliesResult == null || s == null) {
            ignoreListActivity.showToast(str);
            return;
        }
        if(ignoreListActivity.selection != null) {
            ArrayList entries = applyRepliesResult.entries;
            ChannelSelection selection = ignoreListActivity.selection;
            // The platform map is copied into a new EnumMap and a new ChannelSelection is built,
            // so the previous selection object is left as it was. Only the filter platform's
            // entries are replaced.
            EnumMap map = new EnumMap((Map) selection.itemsByPlatform);
            map.put(filter, entries);
            ignoreListActivity.selection = new ChannelSelection(selection.maxCount, selection.enabled, map);
        }
        ignoreListActivity.bindContent();
        ignoreListActivity.showToast(s);
        // onDone runs when anything was added, or when autoClose is set even though nothing was
        // added.
        if(applyRepliesResult.added.isEmpty() && !z) {
            return;
        }
        this.onDone.run();
    }
}
