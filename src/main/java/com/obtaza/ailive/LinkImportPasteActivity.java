/*
 * Collects links pasted from the clipboard into a list with a fixed capacity and shows them,
 * together with a status or retry bar. onCreate reads the backend URL from the intent, loads the
 * merchant session and the saved import config, builds a single-thread executor, wires four
 * buttons to one listener class by index, and draws the first frame. pasteFromClipboard checks the
 * list, the clipboard and readiness, then hands the text and a fresh request id to a background
 * task. refreshViews redraws the whole screen from the mutable fields, so each state change must
 * be followed by a call to it, either directly or through showMessage.
 */
package com.obtaza.ailive;

import app.dispatch.DispatchRunnable;

import app.live.ActionClickListener4;
import app.live.ContactQrCache;
import app.live.CommercialCredentialStore;
import app.live.DouyinLinkMatcher;
import app.live.HttpClientFactory;
import app.live.ImportRepository;
import app.live.InsetsUtils;
import app.live.LabeledValue2;
import app.live.LinkImportConfig;
import app.live.LinkImportPasteClickListener;
import app.live.RequestBuilder;
import app.live.TaskRunnable2;
import app.live.LiveHelpers;
import app.live.ActivityHelper;

import app.common.RowCallback;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LinkImportPasteActivity extends AppCompatActivity {

    public static final int DEFAULT_STATE = 0;

    /**
     * Starts empty; both canImport and the background load in onCreate require a non-empty value.
     */
    public String backendUrl = "";
    public RequestBuilder session;

    public DouyinLinkMatcher linkList;
    /**
     * Holds DEFAULT until onCreate replaces it with the config saved for this backend.
     */
    public LinkImportConfig importState = LinkImportConfig.DEFAULT;

    public OkHttpClient taskHandle;
    public ImportRepository importRepository;
    public ExecutorService executor;
    /**
     * Raised for each dispatched paste and once more in onDestroy; each task receives the value
     * current when it was dispatched.
     */
    public int requestId;
    /**
     * Set before a paste task is dispatched; while true it blocks further pastes and disables the
     * add, delete and import buttons.
     */
    public boolean pasting;
    /**
     * A non-null message shows the status bar and hides the capacity hint; null reverses both.
     */
    public CharSequence message;
    /**
     * Chooses whether the retry bar is shown; it is set from showMessage's canRetry argument.
     */
    public boolean messageVisible;

    /**
     * Only switches the import button label between its two strings.
     */
    public boolean allSelected;

    public CommercialCredentialStore sessionManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_import_paste);
        InsetsUtils.applyActivityInsets(this, R.id.paste_root, R.id.paste_toolbar);

        backendUrl = LiveHelpers.normalizeBaseUrl(getIntent().getStringExtra("linkImportPasteBackendUrl"));
        sessionManager = new CommercialCredentialStore(this);
        session = sessionManager.getMerchant();

        taskHandle = HttpClientFactory.defaultClient;
        importRepository = new ImportRepository(taskHandle);
        // A single-thread executor runs submitted tasks one at a time, in the order they were
        // submitted.
        executor = Executors.newSingleThreadExecutor();

        importState = LinkImportConfig.load(this, backendUrl);
        // The list limit comes from the loaded config, so onCreate must load importState before it
        // builds the list.
        linkList = new DouyinLinkMatcher(importState.maxLinks);

        // All four buttons share one listener class and are told apart by the indexes 0 to 3.
        findViewById(R.id.paste_back).setOnClickListener(new LinkImportPasteClickListener(this, 0));
        findViewById(R.id.paste_add).setOnClickListener(new LinkImportPasteClickListener(this, 1));
        findViewById(R.id.paste_add_more).setOnClickListener(new LinkImportPasteClickListener(this, 2));
        findViewById(R.id.paste_import).setOnClickListener(new LinkImportPasteClickListener(this, 3));

        // Draws the empty list before any background work starts, because refreshViews needs
        // linkList and importState to be set.
        refreshViews();

        // The contact QR data is fetched only when the cache has no entry for this backend.
        if (ContactQrCache.findEntry(backendUrl) == null) {
            ContactQrCache.loadAsync(this, backendUrl, null);
        }

        // Skipped when the backend URL is empty, since there is nothing to load from.
        if (executor != null && !backendUrl.isEmpty()) {
            executor.execute(new DispatchRunnable(this, 25, getApplicationContext()));
        }
    }

    @Override
    public final void onDestroy() {
        // Raising the counter first means no task dispatched earlier still holds the current id.
        requestId++;
        ActivityHelper.shutdownClient(taskHandle);
        if (executor != null) {
            // shutdownNow interrupts running work; nulling the field makes a later
            // pasteFromClipboard return without dispatching.
            executor.shutdownNow();
            executor = null;
        }
        super.onDestroy();
    }

    /**
     * True only with a ready session, a non-empty stored token and a backend URL.
     */
    public final boolean canImport() {
        return session != null && session.isReady()
                && !sessionManager.getToken().isEmpty() && !backendUrl.isEmpty();
    }

    public final void pasteFromClipboard() {
        if (pasting) {
            return;
        }
        // A full list refuses the paste before the clipboard is read; for example, 10 items with
        // capacity 10 shows state text 6 with the number 10.
        if (linkList.items.size() >= linkList.capacity) {
            showMessage(LiveHelpers.stateDetailText(this, 6, linkList.capacity), false);
            return;
        }
        // Joins every non-empty clip item as text, one per line.
        String text = "";
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() != 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    CharSequence item = clip.getItemAt(i).coerceToText(this);
                    if (item != null && item.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(item);
                    }
                }
                text = sb.toString();
            }
        }
        // Text that is only whitespace counts as empty and shows state text 3.
        if (text.trim().isEmpty()) {
            showMessage(LiveHelpers.stateDetailText(this, 3, linkList.capacity), false);
            return;
        }
        // Posted with canRetry false, so the retry bar stays hidden.
        if (!canImport()) {
            showMessage(getString(R.string.link_import_parse_error), false);
            return;
        }
        if (executor == null) {
            return;
        }
        // Pre-increment, so a counter at 4 dispatches id 5 and is left at 5.
        final int id = ++requestId;
        pasting = true;
        refreshViews();
        executor.execute(new TaskRunnable2(this, (String) session.method, text, id, 16));
    }

    public final void refreshViews() {
        View root = findViewById(R.id.paste_root);
        DouyinLinkMatcher linkList = this.linkList;
        LinkImportConfig state = this.importState;
        CharSequence message = this.message;
        boolean pasting = this.pasting;
        boolean allSelected = this.allSelected;
        // Empty shows the first add button and hides the list card; otherwise the add-more button
        // takes its place.
        boolean empty = linkList.items.size() == 0;
        Context ctx = root.getContext();

        TextView storeHint = root.findViewById(R.id.switch_hint);
        storeHint.setText(state.store ? R.string.store_pool_on : R.string.store_pool_off);

        root.findViewById(R.id.list_card).setVisibility(empty ? View.GONE : View.VISIBLE);

        root.findViewById(R.id.paste_add).setVisibility(empty ? View.VISIBLE : View.GONE);
        // For example, 3 of 5 shows add-more, 5 of 5 hides it, and an empty list shows only
        // paste_add.
        boolean showAddMore = !empty && linkList.items.size() < linkList.capacity;
        root.findViewById(R.id.paste_add_more).setVisibility(showAddMore ? View.VISIBLE : View.GONE);

        if (!empty) {
            TextView title = root.findViewById(R.id.list_title);
            title.setText(ctx.getString(R.string.link_import_paste_list_title,
                    linkList.items.size()));
            TextView subtitle = root.findViewById(R.id.list_subtitle);
            subtitle.setText(ctx.getString(R.string.link_import_paste_list_meta, linkList.capacity));
        }

        LinearLayout rows = root.findViewById(R.id.link_rows);
        // Every call rebuilds all rows, so old rows must be cleared first or they would repeat.
        rows.removeAllViews();
        List<LabeledValue2> snapshot = Collections.unmodifiableList(linkList.items);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // One callback object is shared by every row; each delete button passes it code 20 and its
        // own item.
        RowCallback rowListener = new RowCallback(5, this);
        for (LabeledValue2 item : snapshot) {
            View row = inflater.inflate(R.layout.link_import_paste_row, rows, false);
            TextView nick = row.findViewById(R.id.link_row_name);
            String nickname = item.subtitle;
            // A null nickname falls back to the placeholder string.
            nick.setText(nickname == null ? ctx.getString(R.string.link_import_nickname_empty) : nickname);
            TextView href = row.findViewById(R.id.link_row_href);
            // Shows the link without its scheme and trailing slash.
            String display = item.title;
            int protoIndex = display.indexOf("://");
            if (protoIndex >= 0) {
                display = display.substring(protoIndex + 3);
            }
            if (display.endsWith("/")) {
                display = display.substring(0, display.length() - 1);
            }
            href.setText(display);
            View del = row.findViewById(R.id.link_row_delete);
            // Deletes stay disabled while a paste is in flight.
            del.setEnabled(!pasting);
            del.setOnClickListener(new ActionClickListener4(rowListener, 20, item));
            rows.addView(row);
        }

        TextView capacityHint = root.findViewById(R.id.paste_meta);
        // The capacity hint and the status bar are never shown together, because both depend on
        // whether message is null.
        capacityHint.setVisibility(message == null ? View.VISIBLE : View.GONE);
        if (empty) {
            // When the list is empty, the hint wording depends on the store flag and names the
            // capacity.
            capacityHint.setText(state.store
                    ? ctx.getString(R.string.link_import_paste_capacity_store, linkList.capacity)
                    : ctx.getString(R.string.link_import_paste_capacity_buy, linkList.capacity));
        } else {
            capacityHint.setText(R.string.link_import_paste_meta);
        }

        View statusBar = root.findViewById(R.id.status_bar);
        statusBar.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            TextView statusText = root.findViewById(R.id.status_text);
            statusText.setText(message);
        }

        root.findViewById(R.id.paste_add).setEnabled(!pasting);
        root.findViewById(R.id.paste_add_more).setEnabled(!pasting);
        TextView importButton = root.findViewById(R.id.paste_import);
        // Import needs no paste in flight and at least one link.
        importButton.setEnabled(!pasting && !linkList.items.isEmpty());
        importButton.setText(allSelected ? R.string.link_import_manual_import
                : R.string.link_import_paste_select_all);

        View statusBarRestore = findViewById(R.id.retry_bar);
        boolean visible = messageVisible;
        String current = backendUrl;
        if (statusBarRestore != null) {
            // The retry button is bound again on each redraw with the backend URL current at that
            // moment.
            statusBarRestore.setVisibility(visible ? View.VISIBLE : View.GONE);
            View retryButton = statusBarRestore.findViewById(R.id.status_retry);
            if (retryButton != null) {
                retryButton.setOnClickListener(new ActionClickListener4(this, 19, current));
            }
        }
    }

    /**
     * Passing null text hides the status bar and brings back the capacity hint.
     */
    public final void showMessage(CharSequence text, boolean canRetry) {
        this.message = text;
        this.messageVisible = canRetry;
        refreshViews();
    }
}
