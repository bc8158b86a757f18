/*
 * Lists a distributor's channel customers, page by page, narrowed by a status filter, a search
 * query and a sort order. The starting filter and query can come from intent extras. On every
 * resume, the activity fetches overview data in the background and reloads page 1. Each list
 * request carries a sequence number from `requestSeq`, and that number is passed to both callbacks
 * along with the filter, page and query the request used.
 */
package com.obtaza.ailive;

import app.dispatch.DispatchRunnable;

import app.sheet.RequestParams;

import app.sheet.TaskRunnable;

import app.common.ItemFactory;

import app.live.BaseAssistantActivity;
import app.live.CancelableDialog;
import app.live.DistributorOverview;
import app.live.StatusCounts;
import app.live.ChannelCustomersClickListener;
import app.live.ChannelCustomersConsumer;
import app.live.CustomerListCallback;
import app.live.CustomerListRequest;
import app.live.EditorActionHandler2;
import app.live.ActionClickListener4;
import app.live.FormTextWatcher;
import app.live.InsetsUtils;
import app.live.ViewUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public final class ChannelCustomersActivity extends BaseAssistantActivity {
    public View rootView;
    public EditText searchInput;
    /**
     * Must be one of the six statusFilterKeys. Any other intent value falls back to "all".
     */
    public String filter = "all";
    public String query = "";
    public String sortOrder = "created_desc";
    public int page = 1;
    public DistributorOverview adminData;
    public StatusCounts filterTiles;
    public CancelableDialog filterDialog;
    public static int DEFAULT_MODE;
    public static int defaultValue;
    public CancelableDialog progressDialog;
    /**
     * Incremented once for each loadCustomers call.
     */
    public int requestSeq;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunnable searchRunnable = new TaskRunnable(9, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_customers);
        InsetsUtils.applyTopInset(this, R.id.channel_customers_root);
        rootView = findViewById(R.id.channel_customers_root);

        String filterExtra = getIntent().getStringExtra("com.obtaza.ailive.extra.CHANNEL_FILTER");
        String[] statusFilters = ViewUtils.statusFilterKeys;
        filter = "all";
        // Only the first six keys are checked. A null or unknown extra matches none of them, so
        // the filter stays "all".
        for (int i = 0; i < 6; i++) {
            String item = statusFilters[i];
            if (item.equals(filterExtra)) {
                filter = item;
                break;
            }
        }
        String queryExtra = getIntent().getStringExtra("com.obtaza.ailive.extra.CHANNEL_QUERY");
        query = queryExtra == null ? "" : queryExtra.trim();

        findViewById(R.id.channel_customers_back).setOnClickListener(new ChannelCustomersClickListener(this, 0));
        findViewById(R.id.channel_customers_refresh).setOnClickListener(new ChannelCustomersClickListener(this, 1));

        ViewGroup grid = findViewById(R.id.channel_customers_filters);
        ViewUtils.compactGroupSpacing(grid);
        int[] filterIds = ViewUtils.statusFilterViewIds;
        // Each filter tile passes its own key to the shared listener, and the tile ids and keys
        // line up by index.
        for (int i = 0; i < 6; i++) {
            String value = statusFilters[i];
            findViewById(filterIds[i]).setOnClickListener(new ActionClickListener4(this, 11, value));
        }

        // The tiles are bound with no data yet, so only the selected filter is shown until the
        // overview arrives.
        ViewUtils.bindQuotaTiles(rootView, null, filter);
        searchInput = findViewById(R.id.channel_customers_search);
        searchInput.setText(query);
        searchInput.addTextChangedListener(new FormTextWatcher(2, this));
        searchInput.setOnEditorActionListener(new EditorActionHandler2(this, 0));
        findViewById(R.id.channel_customers_load_more).setOnClickListener(new ChannelCustomersClickListener(this, 2));

        View regenerateBtn = findViewById(R.id.channel_customers_regenerate);
        regenerateBtn.setOnClickListener(new ChannelCustomersClickListener(this, 3));
        ViewUtils.bindSortLabel(rootView, sortOrder);

        View scroll = (View) regenerateBtn.getParent();
        scroll.post(new DispatchRunnable(regenerateBtn, 10, scroll));
    }

    @Override
    public final void onDestroy() {
        // Drops any queued search run, so it cannot fire after the activity is destroyed.
        handler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The overview fetch and the page 1 reload start together on each resume. They are not
        // ordered relative to each other.
        runInBackground(new ItemFactory(12), new ChannelCustomersConsumer(this), new ItemFactory(13), true);
        loadCustomers(1);
    }

    public final void loadCustomers(int targetPage) {
        // Sequence number lets stale responses be ignored.
        int seq = ++requestSeq;
        // Filter, query and sort are read once here, so the request and its callback both use the
        // values as they were when the call was made.
        String f = filter;
        String q = query;
        String s = sortOrder;
        CustomerListRequest task = new CustomerListRequest(q, f, s, targetPage);
        CustomerListCallback bindFn = new CustomerListCallback(this, seq, f, targetPage, q);
        RequestParams errFn = new RequestParams(this, seq, 3);
        runInBackground(task, bindFn, errFn, true);
    }
}
