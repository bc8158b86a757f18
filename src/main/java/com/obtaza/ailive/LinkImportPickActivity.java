/*
 * Shows the goods returned for one import id and lets the user tick some of them for confirmation.
 * onCreate reads the backend URL and the trimmed import id, recovers earlier picks from saved
 * state, and finishes with a toast when the id is missing or the session is not ready; otherwise
 * it dispatches the import task on a single-thread executor. The selection field pairs the result
 * (primary) with a set of picked titles (secondary). refreshViews draws rows, counts and the
 * confirm button from that pair, and onSaveInstanceState stores the picked names so they survive
 * recreation.
 */
package com.obtaza.ailive;

import app.sheet.SheetAnimator;

import app.live.ActionClickListener4;
import app.live.ActivityHelper;
import app.live.CallbackAdapter;
import app.live.CommercialCredentialStore;
import app.live.DraftRecoveryStore;
import app.live.HttpClientFactory;
import app.live.ImportRepository;
import app.live.InsetsUtils;
import app.live.LinkImportClickListener;
import app.live.LinkImportTask;
import app.live.RequestBuilder;
import app.live.ScriptInfo;
import app.live.LiveHelpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LinkImportPickActivity extends AppCompatActivity {

    public static final int DEFAULT_STATE = 0;

    public String backendUrl = "";
    /**
     * Trimmed in onCreate; if it is empty, the activity finishes before any request is made.
     */
    public String importId = "";
    public RequestBuilder session;

    public DraftRecoveryStore selection;
    /**
     * Null on first launch; filled only when the activity is recreated with saved picks.
     */
    public ArrayList<String> restoredPicks;

    public OkHttpClient taskHandle;
    public ImportRepository importRepository;
    public ExecutorService executor;
    public int requestId;
    /**
     * Disables row taps and the confirm button and switches confirm to its busy label.
     */
    public boolean busy;

    public CommercialCredentialStore sessionManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_import_pick);
        InsetsUtils.applyActivityInsets(this, R.id.pick_root, R.id.pick_toolbar);

        backendUrl = LiveHelpers.normalizeBaseUrl(getIntent().getStringExtra("linkImportPickBackendUrl"));
        String incomingId = getIntent().getStringExtra("linkImportPickImportId");
        // A null extra and a whitespace-only id both become empty.
        importId = incomingId == null ? "" : incomingId.trim();
        // Uses the same key that onSaveInstanceState writes.
        restoredPicks = savedInstanceState == null
                ? null
                : savedInstanceState.getStringArrayList("linkImportPickPicked");

        sessionManager = new CommercialCredentialStore(this);
        session = sessionManager.getMerchant();

        taskHandle = HttpClientFactory.defaultClient;
        importRepository = new ImportRepository(taskHandle);
        executor = Executors.newSingleThreadExecutor();

        findViewById(R.id.pick_back).setOnClickListener(new LinkImportClickListener(this, 0));
        findViewById(R.id.pick_confirm).setOnClickListener(new LinkImportClickListener(this, 1));
        findViewById(R.id.pick_refresh).setOnClickListener(new LinkImportClickListener(this, 2));
        findViewById(R.id.pick_status).setVisibility(View.GONE);
        findViewById(R.id.pick_rows).setVisibility(View.GONE);

        // Returning after finish keeps startImport from running for an id that cannot be imported.
        if (importId.isEmpty() || !canImport()) {
            Toast.makeText(this, R.string.link_import_missing_id, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        startImport();
    }

    @Override
    public final void onDestroy() {
        // Raising the counter means the id given to an earlier task no longer matches the current
        // one.
        requestId++;
        ActivityHelper.shutdownClient(taskHandle);
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before selection exists; the names are copied into an ArrayList because
        // the Bundle method takes one.
        if (selection != null) {
            outState.putStringArrayList("linkImportPickPicked",
                    new ArrayList<>(selection.collectActiveNames()));
        }
    }

    public final boolean canImport() {
        return session != null && session.isReady()
                && !sessionManager.getToken().isEmpty() && !backendUrl.isEmpty();
    }

    public final void startImport() {
        if (executor == null) {
            return;
        }
        // Each call gets a new id, for example 1 then 2 on a refresh.
        final int id = ++requestId;
        executor.execute(new LinkImportTask(this, (String) session.method, id, 1));
    }

    public final void refreshViews() {
        DraftRecoveryStore selection = this.selection;
        // Returns without drawing until selection has been set.
        if (selection == null) {
            return;
        }
        // Picks are keyed by each good's title, as the contains check on each row shows.
        Set<String> selected = (LinkedHashSet<String>) selection.secondary;
        SheetAnimator result = (SheetAnimator) selection.primary;
        View root = findViewById(R.id.pick_root);
        boolean busy = this.busy;
        CallbackAdapter rowListener = new CallbackAdapter(this, 8, selection);
        Context ctx = root.getContext();

        TextView title = root.findViewById(R.id.pick_title);
        String addr = (String) result.callback;
        List<ScriptInfo> goods = (List<ScriptInfo>) result.behavior;
        // Without an address the title shows only the goods count.
        if (addr == null) {
            title.setText(ctx.getString(R.string.link_import_pick_title_plain, goods.size()));
        } else {
            title.setText(ctx.getString(R.string.link_import_pick_title, addr, goods.size()));
        }

        TextView selectionCount = root.findViewById(R.id.pick_meta);
        // Shows the picked count against pendingState, the same limit the confirm button checks.
        selectionCount.setText(ctx.getString(R.string.link_import_pick_count,
                selected.size(), result.pendingState));

        LinearLayout rows = root.findViewById(R.id.pick_rows);
        rows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (int idx = 0; idx < goods.size(); idx++) {
            ScriptInfo good = goods.get(idx);
            View row = inflater.inflate(R.layout.link_import_pick_row, rows, false);
            boolean checked = selected.contains(good.title);
            boolean showTopRcovered = idx > 0;

            // The first row uses its own top padding and background.
            Context rowContext = row.getContext();
            int betweenRowsSpacing = row.getResources().getDimensionPixelSize(
                    showTopRcovered ? R.dimen.link_import_pick_row_padding_between
                            : R.dimen.link_import_pick_row_padding_first);
            row.setBackgroundResource(showTopRcovered
                    ? R.drawable.link_import_pick_row_bg_between
                    : R.drawable.link_import_pick_row_bg_single);
            row.setPaddingRelative(row.getPaddingStart(), betweenRowsSpacing,
                    row.getPaddingEnd(), row.getPaddingBottom());

            row.setSelected(checked);
            ImageView box = row.findViewById(R.id.pick_row_check);
            box.setBackgroundResource(checked
                    ? R.drawable.link_import_pick_checkbox_on_bg
                    : R.drawable.link_import_pick_checkbox_off_bg);
            // Resource 0 clears the tick image on rows that are not picked.
            box.setImageResource(checked ? R.drawable.link_import_pick_check : 0);

            TextView codeView = row.findViewById(R.id.pick_row_name);
            codeView.setText(good.subtitle);
            codeView.setTypeface(checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

            TextView detailView = row.findViewById(R.id.pick_row_detail);
            detailView.setVisibility(View.VISIBLE);
            String image = good.iconUrl;
            String itemId = good.detail;
            String detailText;
            // The detail line has four forms, depending on which of the image and item id are
            // present.
            if (image != null && itemId != null) {
                detailText = rowContext.getString(R.string.link_import_pick_detail_image_id, image, itemId);
            } else if (image != null) {
                detailText = rowContext.getString(R.string.link_import_pick_detail_image_only, image);
            } else if (itemId != null) {
                detailText = rowContext.getString(R.string.link_import_pick_detail_id_only, itemId);
            } else {
                detailText = rowContext.getString(R.string.link_import_pick_detail_empty);
            }
            detailView.setText(detailText);

            row.setEnabled(!busy);
            // Every row passes code 21 and its own good to the shared adapter.
            row.setOnClickListener(new ActionClickListener4(rowListener, 21, good));
            rows.addView(row);
        }

        View retrySpacer = root.findViewById(R.id.pick_banner);
        // The banner shows only when the result's posted flag is set.
        retrySpacer.setVisibility(result.posted ? View.VISIBLE : View.GONE);

        TextView confirm = root.findViewById(R.id.pick_confirm);
        confirm.setText(busy ? ctx.getString(R.string.link_import_confirm_busy)
                : selected.isEmpty()
                        ? ctx.getString(R.string.link_import_confirm_idle)
                        : ctx.getString(R.string.link_import_confirm, selected.size()));
        // Enabled only when not busy and the pick count is between 1 and pendingState; for
        // example, 6 picks against a limit of 5 leaves it disabled.
        confirm.setEnabled(!busy && !selected.isEmpty() && selected.size() <= result.pendingState);
    }
}
