package com.obtaza.ailive;

import app.live.ActionRunnable;
import app.live.ApiClient3;
import app.live.ApiMeta;
import auth.ErrorCodes;
import app.live.CommercialCredentialStore;
import app.live.DraftRecoveryStore;
import app.live.FormTextWatcher;
import app.live.HttpClientFactory;
import app.live.InsetsUtils;
import app.live.MessageText;
import app.live.RequestBuilder;
import app.live.RequestConfig;
import app.live.SlotPasteClick;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A live slot made from a pasted script: a title, the script text and an optional source link.
 * With a LIVE_SLOT_ID extra the slot's current script is loaded first; saving creates the
 * pasted_script slot when there is none yet, then stores the script and closes with RESULT_OK.
 */
public final class SlotPasteActivity extends AppCompatActivity {
    public static final int INITIAL_REVISION = 0;
    public String backendUrl = "";
    public String slotId = "";
    public boolean isLive;
    public CommercialCredentialStore draftStore;
    public RequestBuilder session;
    public ApiClient3 draftRepository;
    public ExecutorService executor;
    public EditText titleInput;
    public EditText contentInput;
    public EditText urlInput;
    public TextView statusText;
    public int requestSeq;
    public boolean inputsLocked;
    public boolean dirty;
    public boolean readOnly;
    public boolean hasReference;
    public String referenceText = "";
    public String draftText;
    public int remoteRevision = INITIAL_REVISION;
    public int referenceVersion;
    /** Idempotency key of the create, so a resent save makes no second slot. */
    public final String sourceLabel = ApiClient3.newId("sp-create");
    public DraftRecoveryStore storage;
    public MessageText authKey;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slot_paste);
        InsetsUtils.applyTopInset(this, R.id.slotPasteRoot);
        String url = getIntent().getStringExtra("slotPasteBackendUrl");
        backendUrl = url == null ? "" : url.trim();
        String id = getIntent().getStringExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID");
        slotId = id == null ? "" : id.trim();
        isLive = getIntent().getBooleanExtra("slotPasteIsLive", false);
        draftStore = new CommercialCredentialStore(this);
        session = draftStore.getMerchant();
        titleInput = findViewById(R.id.etSlotPasteTitle);
        contentInput = findViewById(R.id.etSlotPasteContent);
        urlInput = findViewById(R.id.etSlotPasteUrl);
        statusText = findViewById(R.id.tvSlotPasteStatus);
        String title = getIntent().getStringExtra("com.obtaza.ailive.extra.LIVE_SLOT_TITLE");
        if (title != null) titleInput.setText(title);
        findViewById(R.id.btnSlotPasteBack).setOnClickListener(new SlotPasteClick(this, 0));
        findViewById(R.id.btnSlotPastePaste).setOnClickListener(new SlotPasteClick(this, 1));
        findViewById(R.id.btnSlotPasteSubmit).setOnClickListener(new SlotPasteClick(this, 2));
        titleInput.addTextChangedListener(new FormTextWatcher(6, this));
        contentInput.addTextChangedListener(new FormTextWatcher(6, this));
        // With no backend or no signed-in merchant nothing can be saved; the form stays visible.
        if (backendUrl.isEmpty() || !session.isReady() || draftStore.getToken().isEmpty()) {
            showStatus(getString(R.string.store_info_config_missing), true);
            setInputsLocked(true);
            return;
        }
        draftRepository = new ApiClient3(HttpClientFactory.defaultClient);
        executor = Executors.newSingleThreadExecutor();
        if (isLive) {
            showStatus(getString(R.string.live_store_status_live), false);
        }
        loadInBackground();
    }

    /** Loads the slot and its script; a new slot has nothing to load. */
    public final void loadInBackground() {
        if (slotId.isEmpty() || executor == null) return;
        int requestId = ++requestSeq;
        setInputsLocked(true);
        executor.execute(new ActionRunnable(this, (String) session.method, slotId,
                ErrorCodes.currentSession(), requestId, false, 0));
    }

    public final void setInputsLocked(boolean locked) {
        inputsLocked = locked;
        boolean enabled = !locked && !isLive && !readOnly;
        titleInput.setEnabled(enabled);
        contentInput.setEnabled(enabled);
        urlInput.setEnabled(enabled);
        updateSaveButton();
    }

    public final void updateSaveButton() {
        findViewById(R.id.btnSlotPasteSubmit).setEnabled(!inputsLocked && !isLive);
    }

    public final void showStatus(String text, boolean error) {
        statusText.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        statusText.setText(text);
        statusText.setTextColor(getColor(error ? R.color.status_error : R.color.app_text_secondary));
    }

    /** Remembers what the server holds, so a later load can tell remote changes from local edits. */
    public final void persistDraft(RequestConfig config) {
        draftText = config.payload + "\n" + (contentInput.getText() == null ? "" : contentInput.getText().toString());
        dirty = false;
    }

    /** Puts the loaded script into the form. */
    public final void applyLoadedData(RequestConfig config, ApiMeta data) {
        if (config.kind != null && config.kind.title != null && !config.kind.title.isEmpty()) titleInput.setText(config.kind.title);
        contentInput.setText(data.body == null ? "" : ((app.live.ScriptDocument) data.body).content);
        draftText = config.payload + "\n" + data.json;
        // Saves are based on the revisions just loaded.
        remoteRevision = config.status;
        referenceVersion = data.body == null ? 0 : ((app.live.ScriptDocument) data.body).version;
        dirty = false;
        if (data.liveLocked && !isLive) {
            isLive = true;
            showStatus(getString(R.string.live_store_status_live), false);
            setInputsLocked(false);
        }
    }

    /** Drops the cached script page of this slot. */
    public final void clearCachedDrafts() {
        if (storage != null && authKey != null) {
            storage.evictEntry(authKey, DraftRecoveryStore.pageCacheKey("reference.current.v2", slotId));
        }
    }

    @Override
    public final void onDestroy() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        requestSeq++;
        super.onDestroy();
    }
}
