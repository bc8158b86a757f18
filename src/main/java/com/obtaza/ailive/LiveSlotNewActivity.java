/*
 * Sets up a screen for one backend URL taken from the Intent, wiring five buttons to
 * LiveSlotClickListener by index 0 to 4. It loads the stored import config and two script flags
 * for that URL and binds them into the presence card. Only with a non-empty URL does it create a
 * client reference and a single-thread executor and run a TaskRunnable on it. onDestroy shuts both
 * down.
 */
package com.obtaza.ailive;

import app.live.ActivityHelper;

import app.sheet.TaskRunnable;

import app.live.HttpClientFactory;
import app.live.InsetsUtils;
import app.live.LinkImportConfig;
import app.live.LiveSlotClickListener;
import app.live.ViewUtils;

import android.os.Bundle;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LiveSlotNewActivity extends AppCompatActivity {
    public static final int DEFAULT_MODE = 0;
    public boolean hasLiveSlot;
    public boolean hasPending;
    public OkHttpClient backend;
    /**
     * Holds DEFAULT until onCreate replaces it with the config stored for the URL.
     */
    public LinkImportConfig slotState = LinkImportConfig.DEFAULT;
    public String backendUrl = "";
    public ExecutorService executor;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_slot_new);
        InsetsUtils.applyTopInset(this, R.id.liveSlotNewRoot);
        findViewById(R.id.btnLiveSlotNewBack).setOnClickListener(
                new LiveSlotClickListener(this, 0));
        String stringExtra = getIntent().getStringExtra("liveSlotNewBackendUrl");
        // A missing extra becomes "" without trimming; the config and flag lookups below still run
        // with that empty URL.
        backendUrl = stringExtra == null ? "" : stringExtra;
        findViewById(R.id.btnLiveSlotNewImport).setOnClickListener(new LiveSlotClickListener(this, 1));
        findViewById(R.id.btnLiveSlotNewScript).setOnClickListener(
                new LiveSlotClickListener(this, 2));
        findViewById(R.id.btnLiveSlotNewPending).setOnClickListener(
                new LiveSlotClickListener(this, 3));
        findViewById(R.id.btnLiveSlotNewState).setOnClickListener(new LiveSlotClickListener(this, 4));
        slotState = LinkImportConfig.load(this, backendUrl);
        hasLiveSlot = ActivityHelper.isScriptEnabled(this,
                backendUrl);
        hasPending = ActivityHelper.isScriptFree(this, backendUrl);
        ViewUtils.bindPresenceRow(
                findViewById(R.id.cardLiveSlotNew),
                slotState, hasLiveSlot,
                hasPending, false);
        // With an empty URL, backend and executor stay null and no background task is started.
        if (!backendUrl.isEmpty()) {
            backend =
                    HttpClientFactory.defaultClient;
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new TaskRunnable(15,
                    this));
        }
    }

    @Override public final void onDestroy() {
        // backend is still null here when the URL was empty, since it is only assigned inside the
        // guarded branch.
        ActivityHelper.shutdownClient(backend);
        if (executor != null) {
            executor.shutdownNow();
            // Clearing the field after shutdownNow keeps a second shutdown from being tried on the
            // same executor.
            executor = null;
        }
        super.onDestroy();
    }
}
