package com.obtaza.ailive;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.live.ActionReceiver;
import app.live.ActivityResultTask;
import app.live.ViewUtils;
import app.live.ChannelConfig;
import app.live.RuntimeStore;
import app.live.ActivityHelper;
import app.live.ApiException2;
import app.live.ApiException6;
import app.live.AssistantRepository;
import app.live.BroadcastConfigClickListener;
import app.live.BroadcastConfigDialogListener;
import app.live.BroadcastConfigResultHandler;
import app.live.BroadcastConfigTask2;
import app.live.ChannelsAccount;
import app.live.PreferenceStore;
import app.live.ServiceException;
import app.live.CommercialCredentialStore;
import app.live.Credential;
import app.live.DouyinUrlExtractor;
import app.live.FlaggedList;
import app.live.FormTextWatcher;
import app.live.HttpClientFactory;
import app.live.ItemResolver;
import app.live.KeepAliveGate;
import app.live.LiveHelpers;
import app.live.LiveResult;
import app.live.LiveServiceLauncher;
import app.live.LiveSessionClient;
import app.live.MerchantLiveScriptApi;
import app.live.Platform;
import app.live.SyncOptions;
import app.live.TaskSnapshot;
import app.live.TimedEntry;
import app.live.TrialListenContext;
import app.live.VoiceSelectionCallback;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Go-live configuration: platform and room, broadcast mode, voices, welcome prompts, ignore list,
 * then the start (update check, keep-alive gate, start eligibility, start intent, run) that hands
 * over to the foreground service through LiveServiceLauncher.
 */
public final class BroadcastConfigActivity extends AppCompatActivity {
    // Read by helpers only so that this class is initialized first.
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_STATE = 0;
    public static final int DEFAULT_VALUE = 0;
    public static final int DEFAULT_FREQUENCY = 0;
    public static final int REQUEST_CODE = 0;
    public static final int defaultMode = 0;

    public String backendUrl = "";
    public String apiBase = "";
    public String baseUrl = "";
    public String endpoint = "";
    public String merchantId = "";
    public String accountKey = "";
    public String authToken = "";
    public String token = "";
    public String liveSlotId = "";
    public String liveSlotTitle = "";
    public boolean overlayGranted;

    public Platform platform = Platform.DOUYIN;
    public ChannelsAccount channelsAccount;
    public PreferenceStore accountRepository;
    public boolean accountPending;
    /** "single" or "dual". */
    public String stationMode = "single";
    public String scriptMode = "single";
    public String currentRole = "host";
    public String hostVoiceId = "";
    public String hostVoiceLabel = "";
    public String assistantVoiceId = "";
    public String assistantVoiceLabel = "";
    public boolean hostVoiceSet;
    public boolean assistantVoiceSet;
    public int voiceRevision;
    public boolean saving;
    public Credential pendingRollback;
    public long pendingRevision = -1L;
    public ArrayList welcomePrompts;
    public int welcomePromptsRevision;
    public SyncOptions welcomeSyncOptions = SyncOptions.DEFAULT;
    public SyncOptions syncOptions = SyncOptions.DEFAULT;

    public boolean active;
    public boolean closing;
    public boolean busy;
    public boolean submitting;
    public boolean requestPending;
    public boolean hasError;
    public String errorText = "";
    public TimedEntry activeEntry;
    public TimedEntry currentEntry;
    public int requestId;
    public int latestRequestId;
    public int transitionToken;
    public int roomCheckGeneration;
    public final HashMap roomLinkCache = new HashMap();

    public OkHttpClient httpClient;
    public ExecutorService backgroundExecutor;
    /** The executor that the start's update check runs on. */
    public ExecutorService configPayload;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ActivityResultLauncher<Intent> welcomePromptsLauncher;
    public ActivityResultLauncher<Intent> voiceLauncher;
    public ActivityResultLauncher<Intent> channelsLauncher;
    public AlertDialog activeDialog;
    public ActionReceiver runtimeReceiver;
    public RuntimeStore configStore;
    /** Answers whether the chosen voices and mode may go live now (start eligibility). */
    public MerchantLiveScriptApi resolver;
    /** The last eligibility answer: whether there is one yet, its verdict and its reasons. */
    public boolean stateKnown;
    public boolean lastFlag;
    public String lastText = "";
    /** Set while the service reports a live that is running; no second start is offered then. */
    public boolean liveRunning;
    public VoiceSelectionCallback voiceCallback;

    public View primaryCard;
    public View secondaryCard;
    public View modeGroup;
    public View sourceGroup;
    public View statusCard;
    public View clearButton;
    public EditText linkInput;
    public EditText roomLinkInput;
    public Button startButton;
    public Button douyinButton;
    public Button channelsButton;
    public Button singleButton;
    public Button dualButton;
    public View advancedShowButton;
    public View advancedSection;
    public TextView statusText;
    public TextView accountText;
    public TextView hostVoiceText;
    public TextView assistantVoiceText;
    public TextView welcomeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        backendUrl = LiveHelpers.normalizeBaseUrl(intent.getStringExtra("backend_url"));
        apiBase = backendUrl;
        baseUrl = backendUrl;
        endpoint = backendUrl;
        overlayGranted = intent.getBooleanExtra("overlay_granted", false);
        String slotId = intent.getStringExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID");
        liveSlotId = slotId == null ? "" : slotId.trim();
        String slotTitle = intent.getStringExtra("com.obtaza.ailive.extra.LIVE_SLOT_TITLE");
        liveSlotTitle = slotTitle == null ? "" : slotTitle;
        CommercialCredentialStore store = new CommercialCredentialStore(this);
        String storedToken = store.getToken();
        authToken = storedToken == null ? "" : storedToken;
        token = authToken;
        Object merchant = store.getMerchant().method;
        merchantId = merchant == null ? "" : ((String) merchant).trim();
        accountKey = merchantId;
        accountRepository = new PreferenceStore(this);
        httpClient = HttpClientFactory.defaultClient;
        resolver = new MerchantLiveScriptApi(httpClient);
        backgroundExecutor = Executors.newSingleThreadExecutor();
        configPayload = backgroundExecutor;

        welcomePromptsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new BroadcastConfigResultHandler(this, 4));
        voiceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new BroadcastConfigResultHandler(this, 5));
        channelsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new BroadcastConfigResultHandler(this, 6));

        setContentView(R.layout.activity_broadcast_config);
        statusText = findViewById(R.id.bc_status);
        statusCard = statusText;
        linkInput = findViewById(R.id.bc_room_link);
        roomLinkInput = linkInput;
        clearButton = findViewById(R.id.bc_room_link_clear);
        accountText = findViewById(R.id.bc_channels_account);
        hostVoiceText = findViewById(R.id.bc_host_voice);
        assistantVoiceText = findViewById(R.id.bc_assistant_voice);
        welcomeText = findViewById(R.id.bc_welcome_prompts);
        primaryCard = hostVoiceText;
        secondaryCard = assistantVoiceText;
        startButton = findViewById(R.id.bc_start);
        douyinButton = findViewById(R.id.bc_platform_douyin);
        channelsButton = findViewById(R.id.bc_platform_channels);
        singleButton = findViewById(R.id.bc_mode_single);
        dualButton = findViewById(R.id.bc_mode_dual);
        advancedShowButton = findViewById(R.id.bc_advanced_show);
        advancedSection = findViewById(R.id.bc_advanced);
        modeGroup = singleButton;
        sourceGroup = douyinButton;
        findViewById(R.id.bc_back).setOnClickListener(new BroadcastConfigClickListener(this, 0));
        singleButton.setOnClickListener(new BroadcastConfigClickListener(this, 1));
        dualButton.setOnClickListener(new BroadcastConfigClickListener(this, 2));
        primaryCard.setOnClickListener(new BroadcastConfigClickListener(this, 5));
        secondaryCard.setOnClickListener(new BroadcastConfigClickListener(this, 6));
        startButton.setOnClickListener(new BroadcastConfigClickListener(this, 7));
        findViewById(R.id.bc_room_link_paste).setOnClickListener(new BroadcastConfigClickListener(this, 9));
        douyinButton.setOnClickListener(new BroadcastConfigClickListener(this, 10));
        channelsButton.setOnClickListener(new BroadcastConfigClickListener(this, 11));
        advancedShowButton.setOnClickListener(new BroadcastConfigClickListener(this, 14));
        findViewById(R.id.bc_advanced_hide).setOnClickListener(new BroadcastConfigClickListener(this, 12));
        findViewById(R.id.bc_ignore_list).setOnClickListener(new BroadcastConfigClickListener(this, 15));
        welcomeText.setOnClickListener(v -> new BroadcastConfigTask2(this, 3).run());
        accountText.setOnClickListener(v -> channelsLauncher.launch(new Intent(this, WeChatChannelsConnectActivity.class)
                .putExtra("backend_url", backendUrl)));
        clearButton.setOnClickListener(v -> linkInput.setText(""));
        linkInput.addTextChangedListener(new FormTextWatcher(0, this));
        clearButton.setVisibility(View.GONE);
        welcomePrompts = new ArrayList();
        onToggle(false);

        configStore = new RuntimeStore(this);
        runtimeReceiver = new ActionReceiver(0, this);
        voiceCallback = new VoiceSelectionCallback(this, 0);
        AssistantRepository.addListener(voiceCallback);
        reloadConfig();
        refreshUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        registerReceiver(runtimeReceiver, new IntentFilter("com.obtaza.ailive.RUNTIME_UPDATED"), RECEIVER_NOT_EXPORTED);
        refreshUi();
    }

    @Override
    public void onPause() {
        active = false;
        unregisterReceiver(runtimeReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        closing = true;
        synchronized (AssistantRepository.lock) {
            AssistantRepository.listeners.remove(voiceCallback);
        }
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    /** Runs a request that needs the bearer token with the current token. */
    public static Object execute(BroadcastConfigActivity activity, ItemResolver request) throws ApiException2 {
        return request.resolve(activity.authToken);
    }

    public static Object runAuthorized(BroadcastConfigActivity activity, ItemResolver request) throws ApiException2 {
        return execute(activity, request);
    }

    public final void selectPlatform(Platform value) {
        if (busy || value == platform) {
            return;
        }
        platform = value;
        refreshChannelViews();
    }

    public final void selectMode(String mode) {
        if (busy) {
            return;
        }
        stationMode = "dual".equals(mode) ? "dual" : "single";
        scriptMode = stationMode;
        if (!"dual".equals(stationMode)) {
            currentRole = "host";
        }
        refreshRoleViews();
        refreshVoiceSummary();
    }

    public final void selectRole(String role) {
        openRoleSetup(role);
    }

    public final void onCardSelected(View card) {
        openRoleSetup(card == secondaryCard ? "assistant" : "host");
    }

    /** Opens the voice picker for one role; the assistant role needs the dual mode. */
    public final void openRoleSetup(String role) {
        if ("assistant".equals(role) && !"dual".equals(stationMode)) {
            showMessage(getString(R.string.bc_assistant_needs_dual), true);
            return;
        }
        currentRole = "assistant".equals(role) ? "assistant" : "host";
        voiceLauncher.launch(new Intent(this, VoiceSelectionActivity.class)
                .putExtra("voiceSelectionBackendUrl", backendUrl)
                .putExtra("voiceSelectionLiveSlotId", liveSlotId)
                .putExtra("voiceSelectionRole", currentRole)
                .putExtra("voiceSelectionCurrentVersionId", "assistant".equals(currentRole) ? assistantVoiceId : hostVoiceId)
                .putExtra("voiceSelectionHostVersionId", hostVoiceId)
                .putExtra("voiceSelectionAssistantVersionId", assistantVoiceId));
    }

    /** Shows or hides the further settings: welcome prompts and the ignore list. */
    public final void onToggle(boolean expanded) {
        advancedSection.setVisibility(expanded ? View.VISIBLE : View.GONE);
        advancedShowButton.setVisibility(expanded ? View.GONE : View.VISIBLE);
    }

    public final Credential currentCredential() {
        return new Credential(2, hostVoiceId, assistantVoiceId, "dual".equals(stationMode));
    }

    /** Takes the state of a voice assignment this screen started. */
    public final void applySnapshot(TaskSnapshot snapshot) {
        if (snapshot == null || isFinishing() || isDestroyed() || snapshot.revision != pendingRevision) {
            return;
        }
        if (snapshot.status == 2 || snapshot.status == 3) {
            saving = true;
        } else {
            saving = false;
            Credential result = snapshot.status == 4 ? pendingRollback : snapshot.result;
            if (snapshot.status == 4 && !snapshot.message.isEmpty()) {
                showMessage(snapshot.message, true);
            }
            if (result != null) {
                hostVoiceId = result.value;
                assistantVoiceId = result.scope;
                hostVoiceSet = !hostVoiceId.isEmpty();
                assistantVoiceSet = !assistantVoiceId.isEmpty() && !assistantVoiceId.equals(hostVoiceId);
            }
            pendingRollback = null;
            pendingRevision = -1L;
            saveLocalState();
        }
        updateVoiceViews();
        updateSaveState();
    }

    public final void applyWelcomePrompts() {
        int count = welcomePrompts == null ? 0 : welcomePrompts.size();
        welcomeText.setText(count == 0 ? getString(R.string.bc_welcome_prompts_none)
                : getString(R.string.bc_welcome_prompts_count, count));
    }

    public final void applySyncOptions() {
        applyWelcomePrompts();
    }

    public final void resetChannelState() {
        channelsAccount = null;
        accountPending = true;
    }

    public final void updateAccountView() {
        accountText.setText(channelsAccount == null ? getString(R.string.bc_channels_connect)
                : getString(R.string.bc_channels_connected, channelsAccount.finderId));
    }

    public final void refreshChannelViews() {
        boolean channels = platform == Platform.WECHAT_CHANNELS;
        douyinButton.setSelected(!channels);
        channelsButton.setSelected(channels);
        linkInput.setVisibility(channels ? View.GONE : View.VISIBLE);
        findViewById(R.id.bc_room_link_paste).setVisibility(channels ? View.GONE : View.VISIBLE);
        accountText.setVisibility(channels ? View.VISIBLE : View.GONE);
        updateAccountView();
        updateStartButton();
    }

    public final void refreshRoleViews() {
        boolean dual = "dual".equals(stationMode);
        singleButton.setSelected(!dual);
        dualButton.setSelected(dual);
        secondaryCard.setVisibility(dual ? View.VISIBLE : View.GONE);
    }

    public final void updateVoiceViews() {
        hostVoiceText.setText(getString(R.string.bc_host_voice,
                hostVoiceSet ? (hostVoiceLabel.isEmpty() ? hostVoiceId : hostVoiceLabel) : getString(R.string.bc_voice_unset)));
        assistantVoiceText.setText(getString(R.string.bc_assistant_voice,
                assistantVoiceSet ? (assistantVoiceLabel.isEmpty() ? assistantVoiceId : assistantVoiceLabel) : getString(R.string.bc_voice_unset)));
        checkStartEligibility();
    }

    /**
     * Asks in the background whether the chosen voices and mode may go live; the answer comes
     * back through DispatchTask kind 6 (a failure through ActivityResultTask kind 0, quietly).
     */
    public final void checkStartEligibility() {
        if (!hostVoiceSet || backgroundExecutor == null) {
            return;
        }
        int id = ++latestRequestId;
        transitionToken = id;
        TrialListenContext context = new TrialListenContext(stationMode, hostVoiceId,
                "dual".equals(stationMode) ? assistantVoiceId : "", "", liveSlotId);
        runInBackground(new ActivityResultTask(this, id, context, true, 1));
    }

    public final void refreshStatusViews() {
        updateStartButton();
    }

    /** Shows why the server refuses a start, when it gives reasons. */
    public final void renderReasons() {
        if (!lastText.isEmpty()) {
            showMessage(getString(R.string.bc_not_eligible, lastText), !lastFlag);
        }
    }

    public final void renderFlag() {
        updateStartButton();
    }

    public final void refreshVoiceSummary() {
        updateVoiceViews();
        updateStartButton();
    }

    public final void updateSaveState() {
        updateStartButton();
    }

    /** Keeps the choices of this slot and the platform for the next visit. */
    public final void saveLocalState() {
        accountRepository.saveString("slot_" + liveSlotId + "_mode", stationMode);
        accountRepository.saveString("slot_" + liveSlotId + "_host", hostVoiceId);
        accountRepository.saveString("slot_" + liveSlotId + "_host_label", hostVoiceLabel);
        accountRepository.saveString("slot_" + liveSlotId + "_assistant", assistantVoiceId);
        accountRepository.saveString("slot_" + liveSlotId + "_assistant_label", assistantVoiceLabel);
        accountRepository.saveString("platform_" + PreferenceStore.normalize(merchantId), platform.code);
        accountRepository.saveAccount(merchantId, channelsAccount);
    }

    public final void reloadConfig() {
        stationMode = "dual".equals(accountRepository.readValue("slot_" + liveSlotId + "_mode")) ? "dual" : "single";
        scriptMode = stationMode;
        hostVoiceId = accountRepository.readValue("slot_" + liveSlotId + "_host");
        hostVoiceLabel = accountRepository.readValue("slot_" + liveSlotId + "_host_label");
        assistantVoiceId = accountRepository.readValue("slot_" + liveSlotId + "_assistant");
        assistantVoiceLabel = accountRepository.readValue("slot_" + liveSlotId + "_assistant_label");
        hostVoiceSet = !hostVoiceId.isEmpty();
        assistantVoiceSet = !assistantVoiceId.isEmpty() && !assistantVoiceId.equals(hostVoiceId);
        platform = Platform.fromCode(accountRepository.readValue("platform_" + PreferenceStore.normalize(merchantId)));
        channelsAccount = accountRepository.loadAccount(merchantId);
    }

    public final void refreshUi() {
        refreshRoleViews();
        refreshChannelViews();
        updateVoiceViews();
        applyWelcomePrompts();
    }

    public final void applyConfig() {
        refreshUi();
    }

    /** Takes the service's runtime state, as the RUNTIME_UPDATED broadcast hands it on. */
    public final void applyConfig(ChannelConfig state, boolean fromBroadcast) {
        liveRunning = state != null && ViewUtils.isRunningState(state.name);
        updateStartButton();
    }

    public final boolean isBusy() {
        return busy || saving;
    }

    public final void showMessage(String message, boolean error) {
        statusText.setTextColor(getColor(error ? R.color.status_error_text : R.color.text_muted));
        statusText.setText(message);
    }

    public final void updateStartButton() {
        boolean ready = hostVoiceSet && (!"dual".equals(stationMode) || assistantVoiceSet)
                && (platform == Platform.WECHAT_CHANNELS ? channelsAccount != null : true);
        startButton.setEnabled(ready && !submitting && !busy && !liveRunning && (!stateKnown || lastFlag));
        startButton.setText(submitting ? R.string.bc_starting : R.string.bc_start);
    }

    /** Called once the start's update check is over. */
    public final void checkKeepAliveGate() {
        if (KeepAliveGate.overridden || ActivityHelper.isIgnoringBatteryOptimizations(this)) {
            commitConfig();
            proceedToBroadcast();
            return;
        }
        submitting = false;
        updateStartButton();
        // Settings that cannot open leave the choice to override the gate.
        if (ActivityHelper.requestIgnoreBatteryOptimizations(this) == 3) {
            new BroadcastConfigDialogListener(this, 1).onClick(null, 0);
        }
    }

    /** Battery-optimization exemption is asked for where the system has it; older systems use the auto-start check. */
    public final boolean isNewAccessFlow() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    /** No settings screen could be opened: offers to go on without the keep-alive exemption. */
    public final void requestAccess() {
        new BroadcastConfigDialogListener(this, 1).onClick(null, 0);
    }

    /** The primary entry starts the broadcast, as the start button does. */
    public final void handlePrimaryEntry() {
        new BroadcastConfigClickListener(this, 7).onClick(startButton);
    }

    public final void commitConfig() {
        saveLocalState();
    }

    /** Checks eligibility, creates the run and starts the service. */
    public final void proceedToBroadcast() {
        String link = DouyinUrlExtractor.extractUrl(linkInput.getText().toString());
        String liveUrl = platform == Platform.WECHAT_CHANNELS ? "" : (link == null ? "" : link.trim());
        if (platform == Platform.DOUYIN && liveUrl.isEmpty()) {
            finishStart(getString(R.string.bc_room_link_required));
            return;
        }
        startWithRoomLink(liveUrl);
    }

    public final void startWithRoomLink(String liveUrl) {
        submitting = true;
        busy = true;
        updateStartButton();
        TrialListenContext context = new TrialListenContext(stationMode, hostVoiceId,
                "dual".equals(stationMode) ? assistantVoiceId : "", "", liveSlotId);
        ChannelsAccount account = platform == Platform.WECHAT_CHANNELS ? channelsAccount : null;
        try {
            backgroundExecutor.execute(() -> {
                String failure = null;
                String runId = "";
                LiveResult session = null;
                try {
                    MerchantLiveScriptApi api = new MerchantLiveScriptApi(httpClient);
                    FlaggedList eligibility = api.fetchStartEligibility(backendUrl, merchantId, authToken, context);
                    if (!eligibility.flag) {
                        failure = getString(R.string.bc_not_eligible, eligibility.items.toString());
                    } else {
                        String intentId = api.startIntent(backendUrl, merchantId, authToken, context);
                        JSONObject run = api.createRun(backendUrl, merchantId, authToken,
                                UUID.randomUUID().toString(), intentId, context);
                        runId = run.optString("runId", "").trim();
                        // The service goes live with the session created here for this run.
                        session = new LiveSessionClient(this, httpClient, null, authToken).createSession(backendUrl,
                                liveUrl, "", stationMode, "", 0, runId.isEmpty() ? null : runId, platform, account);
                    }
                } catch (ApiException6 | IllegalArgumentException e) {
                    failure = e.getMessage();
                } catch (ServiceException e) {
                    failure = e.detail == null || e.detail.isEmpty() ? e.getMessage() : e.detail;
                }
                LiveResult createdSession = session;
                String error = failure;
                String startedRunId = runId;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (error != null) {
                        finishStart(error);
                        return;
                    }
                    new LiveServiceLauncher(this, liveUrl, startedRunId, context, createdSession, platform, account).start();
                    closing = true;
                    finish();
                });
            });
        } catch (RejectedExecutionException e) {
            finishStart(getString(R.string.bc_service_error));
        }
    }

    public final void finishStart(String message) {
        submitting = false;
        busy = false;
        updateStartButton();
        showMessage(message == null ? getString(R.string.bc_service_error) : message, true);
    }

    public final void finishLoading() {
        busy = false;
        updateStartButton();
    }

    public final void renderError() {
        if (hasError) {
            showMessage(errorText, true);
        }
    }

    public final void refreshState() {
        updateStartButton();
    }

    public final void runInBackground(Runnable task) {
        try {
            backgroundExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            Toast.makeText(this, R.string.bc_service_error, Toast.LENGTH_SHORT).show();
        }
    }
}
