/*
 * Channel admin screen that wires its navigation buttons and six status-statistic buttons to click
 * handlers, then starts one background load the first time it resumes. Navigation goes through
 * ChannelNavListener with one action index per button, and the stat buttons go through
 * ActionClickListener4 with action 3.
 */
package com.obtaza.ailive;

import app.live.ChannelAdminCallback;
import app.live.ChannelNavListener;
import app.live.ActionClickListener4;
import app.live.BaseAssistantActivity;
import app.live.InsetsUtils;
import app.live.ViewUtils;

import app.common.ItemFactory;

import android.os.Bundle;
import android.view.View;

public final class ChannelAdminActivity extends BaseAssistantActivity {
    public View toolbar;
    public boolean loaded;
    public boolean fetchInProgress;
    public static int DEFAULT_FILTER;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_admin);
        InsetsUtils.applyTopInset(this, R.id.channel_admin_root);
        toolbar = findViewById(R.id.channel_admin_root);

        findViewById(R.id.btn_back).setOnClickListener(new ChannelNavListener(this, 1));
        findViewById(R.id.btn_2).setOnClickListener(new ChannelNavListener(this, 2));
        findViewById(R.id.btn_8).setOnClickListener(new ChannelNavListener(this, 3));
        findViewById(R.id.btn_12).setOnClickListener(new ChannelNavListener(this, 4));
        int[] statButtons = new int[] { R.id.btn_stat_linked, R.id.btn_stat_draft,
                R.id.btn_stat_pending, R.id.btn_stat_approved, R.id.btn_stat_preview,
                R.id.btn_stat_banned };
        // The button at position index gets statusFilterKeys[index], so that array needs at least
        // six entries in the same order as the button ids.
        for (int index = 0; index < statButtons.length; index++) {
            String value = ViewUtils.statusFilterKeys[index];
            findViewById(statButtons[index])
                    .setOnClickListener(new ActionClickListener4(this, 3, value));
        }
        findViewById(R.id.btn_14).setOnClickListener(new ChannelNavListener(this, 5));
        findViewById(R.id.btn_4).setOnClickListener(new ChannelNavListener(this, 6));
        findViewById(R.id.btn_1).setOnClickListener(new ChannelNavListener(this, 0));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // loaded is set before the load starts, so later resumes of this instance, such as
        // returning from another screen, never load again.
        if (loaded) return;
        loaded = true;
        runInBackground(
                new ItemFactory(8),
                new ChannelAdminCallback(this),
                new ChannelAdminCallback(this),
                true);
    }

}
