/*
 * Lists channel codes under status filter tabs. Each resume runs one background task and reloads
 * page 1. loadCodes sends the current statusFilter and page with a fresh request token. The filter
 * tabs, and selectTab through them, use ActionClickListener4 with action 10 and the tab's status
 * value.
 */
package com.obtaza.ailive;

import app.sheet.RequestParams;

import app.common.ItemFactory;

import app.live.InsetsUtils;
import app.live.DistributorInfo;
import app.live.ViewUtils;
import app.live.BaseAssistantActivity;
import app.live.CodeActionListener;
import app.live.ChannelCodesConsumer;
import app.live.ActionClickListener4;
import app.live.ChannelCodesClickListener;
import app.live.CancelableDialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public final class ChannelCodesActivity extends BaseAssistantActivity {
    public View toolbar;
    public String statusFilter;
    public int currentPage = 1;
    public boolean hasMore;
    public boolean loading;
    /**
     * Incremented on every loadCodes call, so the latest request always holds the highest token.
     */
    public int requestCounter;
    public long lastRefreshMillis;
    public CancelableDialog loadingDialog;
    public final DistributorInfo codeListState =
            new DistributorInfo();
    public static int DEFAULT_VALUE;
    public static int DEFAULT_VIEW_MODE;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_codes);
        InsetsUtils.applyTopInset(this, R.id.channel_codes_root);
        toolbar = findViewById(R.id.channel_codes_root);
        ViewUtils.compactGroupSpacing((ViewGroup) findViewById(R.id.activity_channel_codes_toolbar));

        findViewById(R.id.activity_channel_codes_back_button)
                .setOnClickListener(new ChannelCodesClickListener(this, 0));
        findViewById(R.id.activity_channel_codes_more_button)
                .setOnClickListener(new ChannelCodesClickListener(this, 1));
        int[] filterIds = new int[] { R.id.filter_all, R.id.filter_unused, R.id.filter_redeemed,
                R.id.filter_void, R.id.filter_expired };
        // A null filter value shows codes of every status.
        String[] filterValues = new String[] { null, "unused", "redeemed", "voided", "expired" };
        // Tab ids and filter values are paired by index, so both arrays must keep the same length
        // and order.
        for (int i = 0; i < filterIds.length; i++) {
            findViewById(filterIds[i]).setOnClickListener(
                    new ActionClickListener4(this, 10, filterValues[i]));
        }
        // Binds the status area once with zero, false and null before any load result arrives.
        ViewUtils.bindCouponStatus(toolbar, 0L, false, null);
        findViewById(R.id.activity_channel_codes_action_button)
                .setOnClickListener(new ChannelCodesClickListener(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        runInBackground(
                new ItemFactory(9),
                new CodeActionListener(this, 3),
                new ItemFactory(10),
                true);
        // Every resume reloads from page 1 with the current filter, not from currentPage.
        loadCodes(1);
    }

    public final void loadCodes(int page) {
        // The same fresh token is handed to both handlers together with the requested page.
        int token = ++requestCounter;
        runInBackground(
                new RequestParams(statusFilter, page, 1),
                new ChannelCodesConsumer(this, token, page),
                new RequestParams(this, token, 2),
                true);
    }

    /** Selects the status tab at index (all, unused, redeemed, voided, expired) as a tap does. */
    public final void selectTab(int index) {
        int[] filterIds = new int[] { R.id.filter_all, R.id.filter_unused, R.id.filter_redeemed,
                R.id.filter_void, R.id.filter_expired };
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        findViewById(filterIds[index]).performClick();
    }
}
