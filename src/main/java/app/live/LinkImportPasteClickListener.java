/*
 * Click handler shared by buttons of LinkImportPasteActivity, chosen by the id given at
 * construction: 0 finishes the activity, 1 and 2 both paste from the clipboard, and any other id
 * starts an import. The import path checks the activity's state, bumps its requestId, marks it
 * busy and refreshes the views. It then builds newline-joined text from linkList and hands it,
 * with the session and version, to a BackgroundTask2 on the activity's executor.
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.LinkImportPasteActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Handles link import clicks.
 */
public final class LinkImportPasteClickListener implements View.OnClickListener {
    public final int id;
    public final LinkImportPasteActivity fragment;

    public LinkImportPasteClickListener(LinkImportPasteActivity fragment, int id) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 0 -> fragment.finish();
            case 1 -> fragment.pasteFromClipboard();
            case 2 -> fragment.pasteFromClipboard();
            default -> {
                if (fragment.pasting || fragment.linkList.items.isEmpty()) {
                    return;
                }
                if (!fragment.canImport()) {
                    fragment.showMessage(fragment.getString(2131888043), false);
                    return;
                }
                Executor executor = fragment.executor;
                // With no executor the click returns before requestId or any flag has changed.
                if (executor == null) {
                    return;
                }
                // The incremented value is passed to the task, so each started import carries its
                // own number.
                int nextVersion = ++fragment.requestId;
                fragment.pasting = true;
                fragment.allSelected = true;
                fragment.message = null;
                fragment.messageVisible = false;
                fragment.refreshViews();
                String sessionId = (String) fragment.session.method;
                DouyinLinkMatcher linkList = fragment.linkList;
                Set<Object> parts = linkList.collectKeys();
                HashSet<Object> handled = new HashSet<>();
                StringBuilder linkKey = new StringBuilder();
                // A group fully covered by collectKeys is written once by its name, and the items
                // of any other group are written one by one by title: items A and B of a covered
                // group G and item C of a partly covered group give G, then C on the next line.
                for (LabeledValue2 item : linkList.items) {
                    NamedList list = linkList.keys.get(item.order);
                    String value;
                    if (parts.containsAll(list.items)) {
                        // A fully covered group is written once, by its name.
                        if (!handled.add(item.order)) {
                            continue;
                        }
                        value = list.name;
                    } else {
                        value = item.title;
                    }
                    if (linkKey.length() > 0) {
                        linkKey.append('\n');
                    }
                    linkKey.append(value);
                }
                String key = linkKey.toString();
                String text = fragment.linkList.sessionId;
                executor.execute(new BackgroundTask2(fragment, sessionId, key, text, nextVersion, 0));
            }
        }
    }
}
