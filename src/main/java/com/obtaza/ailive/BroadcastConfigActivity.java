package com.obtaza.ailive;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.live.BroadcastLoadTask;
import app.live.ConnectionInfo;
import app.live.NetworkConstants;
import app.live.ApiClient;
import app.live.AccountInfo;
import app.live.BroadcastConfigRunnable;
import app.live.ChannelSelection;
import app.live.ScriptChecker;
import app.live.BroadcastConfigTask;
import app.live.ValueBox;
import app.live.LinkCheckResult;
import app.live.ResolvedRoom;
import app.live.TaskRunnable2;
import app.live.DeferredTask;
import app.live.DialogClickListener;
import app.live.DismissClearer;
import app.live.DismissClickListener;
import app.live.Notice;
import app.live.PlaybackTask3;
import app.live.BroadcastModeClickListener;
import app.live.MerchantQuotaClient;
import app.live.FeatureSet;
import app.live.AccountProfile;
import app.live.WeixinLiveLoader;
import app.live.VoiceProfileClient;
import app.live.RetryingFetcher;
import app.live.DeferredDispatch;
import app.live.GoLiveStartArgs;
import app.live.GoLiveStartController;
import app.live.RequestBuilder;
import app.live.RunQueue;
import app.live.TaskRunnable;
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
import app.live.DraftRecoveryStore;
import app.live.InteractionSession;
import app.live.SelectionClickListener;
import app.live.CheckedStateDelegate;
import app.live.ProbeResult;
import app.live.ProbeSession;
import app.live.VoiceSelectionCallback;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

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
    /** The room link check's verdict by link (DispatchRunnable kind 1); a failed check is not kept. */
    public final ValueBox roomLinkCache = new ValueBox(new HashMap());
    /** Answers the room link check before a start (TaskRunnable2 kind 13). */
    public ScriptChecker roomApi;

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
    /** The interaction settings of the room (SelectionClickListener), once loaded. */
    public InteractionSession interactionSession;
    /** Room links the streamer chose to start with although their check failed (DeferredTask 2). */
    public final DraftRecoveryStore recoveryStore = new DraftRecoveryStore(null, 0, new HashSet<String>());
    /** The probe of PlaybackAttemptLedger's probe role: its session, result cache and status line. */
    public ProbeSession pendingProbe;
    public boolean probing;
    public boolean probeFailed;
    public ProbeResult probeResult;
    public final HashMap<String, ProbeResult> probeCache = new HashMap<>();
    public String probeKey = "";
    public TextView probeStatusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        backendUrl = LiveHelpers.normalizeBaseUrl(intent.getStringExtra("backend_url"));
        apiBase = backendUrl;
        baseUrl = backendUrl;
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
        runApi = resolver;
        liveApi = new LiveSessionClient(this, httpClient, null, authToken);
        api = liveApi;
        authStore = store;
        requestRunner = new RetryingFetcher(this, store, httpClient, backendUrl, merchantId);
        sessionStore = new VoiceProfileClient(httpClient);
        previewStore = new DraftRecoveryStore(sessionStore);
        quotaService = new MerchantQuotaClient(httpClient);
        checkClient = store;
        checkSettings = httpClient;
        roomApi = new ScriptChecker(this, merchantId);
        scriptText = merchantId;
        slotKey = authToken;
        updateAccountProfile();
        backgroundExecutor = Executors.newSingleThreadExecutor();
        configPayload = backgroundExecutor;
        startController = new GoLiveStartController(mainHandler);

        welcomePromptsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new BroadcastConfigResultHandler(this, 4));
        voiceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new BroadcastConfigResultHandler(this, 5));
        channelsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new BroadcastConfigResultHandler(this, 6));

        setContentView(R.layout.activity_broadcast_config);
        statusText = findViewById(R.id.bc_status);
        liveTimeText = findViewById(R.id.bc_live_time);
        statusCard = statusText;
        probeStatusText = statusText;
        linkInput = findViewById(R.id.bc_room_link);
        roomLinkInput = linkInput;
        scriptInput = linkInput;
        resetStatusText = statusText;
        assistantStatusText = statusText;
        clearButton = findViewById(R.id.bc_room_link_clear);
        accountText = findViewById(R.id.bc_channels_account);
        hostVoiceText = findViewById(R.id.bc_host_voice);
        assistantVoiceText = findViewById(R.id.bc_assistant_voice);
        welcomeText = findViewById(R.id.bc_welcome_prompts);
        primaryCard = hostVoiceText;
        secondaryCard = assistantVoiceText;
        startButton = findViewById(R.id.bc_start);
        resetButton = startButton;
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
        findViewById(R.id.bc_host_voice_preview).setOnClickListener(v -> previewVoice(hostVoiceId));
        findViewById(R.id.bc_assistant_voice_preview).setOnClickListener(v -> previewVoice(assistantVoiceId));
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
        liveTimeText.setOnClickListener(v -> offerStopNow());
        linkInput.addTextChangedListener(new FormTextWatcher(0, this));
        // The room link is checked once the streamer leaves the input.
        linkInput.setOnFocusChangeListener((v, focused) -> {
            if (!focused) {
                new BroadcastConfigTask2(this, 2).run();
            }
        });
        clearButton.setVisibility(View.GONE);
        welcomePrompts = new ArrayList();
        onToggle(false);

        configStore = new RuntimeStore(this);
        runtimeReceiver = new ActionReceiver(0, this);
        voiceCallback = new VoiceSelectionCallback(this, 0);
        AssistantRepository.addListener(voiceCallback);
        new BroadcastConfigTask2(this, 0).run();
        refreshUi();
        // Loads the app config (welcome prompts, interaction switch) and the interaction settings.
        AccountInfo interactionAccount = new AccountInfo();
        interactionAccount.activity = this;
        interactionAccount.client = new ApiClient(httpClient);
        interactionAccount.network = new NetworkConstants(httpClient);
        interactionAccount.account = "api/merchants/" + merchantId + "/interaction-settings";
        interactionSession = new InteractionSession(interactionAccount, merchantId, backgroundExecutor, this::refreshUi);
        interactionSession.start();
        ViewGroup interactionRows = findViewById(R.id.bc_interaction_rows);
        for (int i = 0; i < interactionRows.getChildCount(); i++) {
            interactionRows.getChildAt(i).setOnClickListener(new SelectionClickListener(new BroadcastConfigResultHandler(this, 0), i + 1, 0));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        pollingEnabled = true;
        registerReceiver(runtimeReceiver, new IntentFilter("com.obtaza.ailive.RUNTIME_UPDATED"), RECEIVER_NOT_EXPORTED);
        refreshUi();
        refreshLiveState();
        loadIgnoredAccounts();
        refreshVoiceLabels();
    }

    @Override
    public void onPause() {
        active = false;
        pollingEnabled = false;
        mainHandler.removeCallbacks(pollRunnable);
        previewStore.releaseResources();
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
        // A start still under way is cancelled before its session is made, and its result goes to no one.
        RetryingFetcher start = (RetryingFetcher) startController.payload;
        if (start != null) {
            ((AtomicBoolean) start.scriptId).set(true);
            start.locale = null;
        }
        interactionSession.close();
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
                .putExtra("voiceSelectionDual", "dual".equals(stationMode))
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
        if (snapshot == null || isFinishing() || isDestroyed()) {
            return;
        }
        // Besides its own saves, this screen takes a save that the voice picker made for its slot.
        if (snapshot.revision != pendingRevision && !(snapshot.status == 5 && snapshot.matches(apiBase, accountKey, liveSlotId))) {
            return;
        }
        if (snapshot.status == 2 || snapshot.status == 3) {
            saving = true;
        } else {
            saving = false;
            // A save answers no credential (status 5: the request stands); a refused one rolls back.
            Credential result = snapshot.status == 5 ? snapshot.request
                    : snapshot.result == null ? pendingRollback : snapshot.result;
            if (snapshot.status != 5 && !snapshot.message.isEmpty()) {
                showMessage(snapshot.message, true);
            }
            if (snapshot.status == 5) {
                if ("assistant".equals(snapshot.style)) {
                    assistantVoiceLabel = snapshot.mode;
                } else {
                    hostVoiceLabel = snapshot.mode;
                }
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
        updateAccountProfile();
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
        findViewById(R.id.bc_assistant_voice_preview).setVisibility(dual ? View.VISIBLE : View.GONE);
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

    public final void updateButtons() {
        updateStartButton();
    }

    public final void refreshProbeState() {
        updateStartButton();
    }

    /** A probe answered: the earlier failure no longer stands. */
    public final void onProbeReady() {
        probeFailed = false;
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
        updateInteractionRows();
    }

    /** Shows the interaction rows (kinds 1 to 5) while the settings may be changed, each on or off. */
    public final void updateInteractionRows() {
        InteractionSession session = interactionSession;
        if (session == null) {
            return;
        }
        ViewGroup rows = findViewById(R.id.bc_interaction_rows);
        rows.setVisibility(session.enabled && !session.disabledNotified ? View.VISIBLE : View.GONE);
        for (int i = 0; i < rows.getChildCount(); i++) {
            boolean enabled = session.state.isEnabled(i + 1);
            rows.getChildAt(i).setSelected(enabled);
            rows.getChildAt(i).setAccessibilityDelegate(new CheckedStateDelegate(enabled));
        }
    }

    public final void applyConfig() {
        refreshUi();
    }

    /** Takes the service's runtime state, as the RUNTIME_UPDATED broadcast hands it on. */
    public final void applyConfig(ChannelConfig state, boolean fromBroadcast) {
        liveRunning = state != null && ViewUtils.isRunningState(state.name);
        updateStartButton();
        statusLoaded = true;
        queueReady = liveRunning;
        showPending = state != null && "starting".equals(state.name);
        restartInProgress = state != null && "disconnected".equals(state.name);
        long startMillis = state == null ? 0L : state.startMillis;
        runInBackground(new BroadcastConfigTask(this, ++loadGeneration, startMillis, state == null ? 0L : state.endMillis,
                startMillis > 0L ? System.currentTimeMillis() - startMillis : 0L));
        // While a live runs and this screen is shown, its state is read again each second (pollRunnable).
        mainHandler.removeCallbacks(pollRunnable);
        if (pollingEnabled && liveRunning) {
            mainHandler.postDelayed(pollRunnable, 1000L);
        }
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
            new BroadcastConfigDialogListener(this, 0).onClick(null, 0);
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
        // A Douyin link is checked first, unless the streamer chose to start with it before.
        if (platform == Platform.WECHAT_CHANNELS || ((HashSet) recoveryStore.secondary).contains(liveUrl)) {
            startWithRoomLink(liveUrl);
            return;
        }
        LinkCheckResult cached = (LinkCheckResult) ((HashMap) roomLinkCache.value).get(liveUrl);
        if (cached != null) {
            applyRoomLinkStatus(liveUrl, liveUrl, cached);
            return;
        }
        submitting = true;
        updateStartButton();
        runInBackground(new TaskRunnable2(this, liveUrl, ++roomCheckGeneration, liveUrl, 13));
    }

    /**
     * The room link check's verdict: a live room (or no verdict) starts at once; a link that may be
     * no live room asks whether to start anyway or paste the link again.
     */
    public final void applyRoomLinkStatus(String roomUrl, String link, LinkCheckResult status) {
        if (status.verdict == LinkCheckResult.NONE) {
            startWithRoomLink(roomUrl);
            return;
        }
        submitting = false;
        updateStartButton();
        boolean unverified = status.verdict == LinkCheckResult.UNVERIFIED;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.bc_room_link_check_title)
                .setMessage(unverified ? R.string.bc_room_link_unverified
                        : status.verdict == LinkCheckResult.ACCEPTED ? R.string.bc_room_link_not_live : R.string.bc_room_link_not_found)
                .setPositiveButton(unverified ? R.string.bc_room_link_start_anyway : R.string.bc_room_link_repaste, null)
                .setNegativeButton(unverified ? R.string.bc_room_link_repaste : R.string.bc_room_link_start_anyway, null)
                .create();
        activeDialog = dialog;
        dialog.setOnDismissListener(new DismissClearer(this, dialog, 0));
        dialog.show();
        DeferredTask start = new DeferredTask(this, dialog, link, status, roomUrl, 2);
        PlaybackTask3 repaste = new PlaybackTask3(this, dialog, status, 9);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new BroadcastModeClickListener(status, start, repaste));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new BroadcastModeClickListener(status, repaste, start));
    }

    /**
     * Starts with the room link: the eligibility check, then the go-live start (TaskRunnable) on the
     * background executor; its result comes back through startController to onStartSettled.
     */
    public final void startWithRoomLink(String liveUrl) {
        submitting = true;
        busy = true;
        updateStartButton();
        TrialListenContext context = new TrialListenContext(stationMode, hostVoiceId,
                "dual".equals(stationMode) ? assistantVoiceId : "", "", liveSlotId);
        RequestBuilder preset = new RequestBuilder();
        preset.liveOptions = platform;
        preset.channelsAccount = platform == Platform.WECHAT_CHANNELS ? channelsAccount : null;
        RetryingFetcher request = new RetryingFetcher(this, new BroadcastConfigResultHandler(this, 1),
                new GoLiveStartArgs(this, interactionSession, context, liveUrl, preset), null);
        startController.payload = request;
        try {
            backgroundExecutor.execute(() -> {
                ApiException6 refusal;
                try {
                    FlaggedList eligibility = runApi.fetchStartEligibility(backendUrl, merchantId, authToken, context);
                    if (eligibility.flag) {
                        new TaskRunnable(startController, request, 1).run();
                        return;
                    }
                    refusal = new ApiException6(0, "NOT_ELIGIBLE", getString(R.string.bc_not_eligible, eligibility.items.toString()));
                } catch (ApiException6 e) {
                    refusal = e;
                } catch (IllegalArgumentException e) {
                    refusal = new ApiException6(0, "INVALID_REQUEST", e.getMessage());
                }
                mainHandler.post(new DeferredDispatch(startController, request, new RunQueue(3, "", null, null, refusal), 1));
            });
        } catch (RejectedExecutionException e) {
            finishStart(getString(R.string.bc_service_error));
        }
    }

    /** A start settled: code 1 hands its run and session to the service, codes 2 and 3 show why it failed. */
    public final void onStartSettled(RetryingFetcher request) {
        RunQueue result = (RunQueue) request.cursor;
        GoLiveStartArgs args = (GoLiveStartArgs) request.store;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (result.capacity == 2) {
            ServiceException e = (ServiceException) result.throttles;
            finishStart(e.detail == null || e.detail.isEmpty() ? e.getMessage() : e.detail);
            return;
        }
        if (result.capacity != 1) {
            finishStart(result.recentStatuses == null ? null : ((ApiException6) result.recentStatuses).getMessage());
            return;
        }
        new LiveServiceLauncher(this, args.videoId, result.deviceSessionId, args.trialContext, (LiveResult) result.items,
                (Platform) args.preset.liveOptions, (ChannelsAccount) args.preset.channelsAccount).start();
        closing = true;
        finish();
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

    // The clients of the start and of this screen's loads (set in onCreate).
    /** Start intent and run of the go-live start (TaskRunnable); the eligibility client. */
    public MerchantLiveScriptApi runApi;
    /** The go-live start under way (its request is the payload) and where its result is posted. */
    public GoLiveStartController startController;
    /** Creates the live session of a start (TaskRunnable). */
    public LiveSessionClient liveApi;
    /** Ends a session that is still running (PlaybackTask3 kind 10). */
    public LiveSessionClient api;
    public CommercialCredentialStore authStore;
    /** Loads the ignored accounts with one retry after an auth failure (BroadcastConfigRunnable). */
    public RetryingFetcher requestRunner;
    /** Lists the merchant's voices for their labels (BroadcastLoadTask). */
    public VoiceProfileClient sessionStore;
    /** Loaded voice styles by key (TaskRunnable2 kind 11). */
    public final DraftRecoveryStore styleCache = new DraftRecoveryStore(15);
    public boolean stylesLoaded;
    public String styleError = "";
    /** The latest voice preview; older previews do not play (TaskRunnable2 kind 12) nor show their failure (DispatchTask kind 8). */
    public int previewRequestId;
    /** Fetches and plays the voice previews (TaskRunnable2 kinds 10 and 12). */
    public DraftRecoveryStore previewStore;
    /** Plays a preview of a chosen voice: the latest preview plays, a failed one shows why. */
    public final void previewVoice(String versionId) {
        TrialListenContext request;
        try {
            request = TrialListenContext.create(backendUrl, authStore.getUsername(), merchantId, versionId);
        } catch (IllegalArgumentException e) {
            showMessage(e.getMessage(), true);
            return;
        }
        previewStore.releaseResources();
        runInBackground(new TaskRunnable2(this, previewStore, request, ++previewRequestId, 10));
    }
    /** The WeChat Channels live page being loaded, if any (DeferredAction). */
    public WeixinLiveLoader currentLoader;
    public boolean loaderRunning;
    /** The room link check (BroadcastConfigTask2 kind 2): the text last checked and its answer. */
    public String lastCheckedText = "";
    public boolean checkPassed;
    public String checkMessage = "";
    public int checkGeneration;
    /** Polling of the live state while this screen is shown (BroadcastConfigTask2 kind 1). */
    public boolean pollingEnabled;
    public final Runnable pollRunnable = new BroadcastConfigTask2(this, 1);
    /** Whether a room is chosen: a room link for Douyin, a connected account for WeChat Channels. */
    public final boolean hasRoom() {
        return platform == Platform.WECHAT_CHANNELS ? channelsAccount != null
                : !linkInput.getText().toString().trim().isEmpty();
    }
    public final void refreshLoaderState() {
        updateStartButton();
    }
    public final void refreshControls() {
        updateStartButton();
    }
    public final void showResult(String text) {
        showMessage(text, false);
    }
    public final boolean isRequestPending() {
        return requestPending;
    }
    public final void updateCheckViews() {
        if (!checkMessage.isEmpty()) {
            showMessage(checkMessage, !checkPassed);
        }
        updateStartButton();
    }

    /** The live-duration balance before a start (BroadcastConfigTask2, any other code). */
    public MerchantQuotaClient quotaService;
    /** The merchant and the token as the room link check and the quota read them (BroadcastConfigTask2). */
    public String scriptText = "";
    public String slotKey = "";
    /** Checks the room link (BroadcastConfigTask2 kind 2), made on first use with this client and time limit. */
    public RetryingFetcher scriptChecker;
    public CommercialCredentialStore checkClient;
    public OkHttpClient checkSettings;
    /** The room that the room link resolved to (TaskRunnable2 kind 11). */
    public ResolvedRoom selectedStyle;
    public final void renderStyles() {
        checkPassed = true;
        checkMessage = getString(R.string.bc_room_found, selectedStyle.ownerNickname.isEmpty() ? selectedStyle.webRid : selectedStyle.ownerNickname);
        updateCheckViews();
    }
    /** The input whose text the link check reads: the room link. */
    public EditText scriptInput;
    /** No link check starts while this screen is busy (isBusy). */
    public final BroadcastConfigActivity uploadState = this;
    /** The merchant account as the welcome prompts gate reads it (BroadcastConfigTask2 kind 3). */
    public AccountProfile accountProfile;
    public final void updateStatusViews() {
        refreshStatusViews();
    }
    /** Takes the service's runtime state as it is stored now. */
    public final void refreshLiveState() {
        applyConfig(configStore.readRuntimeState(), false);
    }
    /** Reads the state of the running live again for the latest load (BroadcastConfigRunnable kind 0). */
    public final void pollStatus() {
        new BroadcastConfigRunnable(this, loadGeneration, 0).run();
    }
    /**
     * The account as this screen knows it: signed in to a merchant, managing it when it has that
     * permission, with the welcome prompts (feature 2) as the app config turns them on.
     */
    public final void updateAccountProfile() {
        java.util.Set<Integer> features = new java.util.HashSet<>();
        if (syncOptions.enabled) {
            features.add(2);
        }
        accountProfile = new AccountProfile(!authToken.isEmpty(), false, false, !merchantId.isEmpty(),
                authStore.getPermissionKeys().contains("merchant.manage"), new FeatureSet(features));
    }

    /** Ending a session that still runs (ResetClickListener): the button it blocks and its status line. */
    public Button resetButton;
    public TextView resetStatusText;
    /** The ignored accounts as last loaded (DispatchTask kind 5). */
    public ChannelSelection pendingConfig;
    /** The live state refresh (BroadcastConfigRunnable kind 0): the flag it applies the state with (no broadcast) and its status line. */
    public boolean lastStatus;
    public TextView assistantStatusText;
    /** A loaded ignore list is taken unless a start is under way or the screen closes. */
    public final boolean canApply() {
        return !submitting && !closing;
    }
    public final void renderAssistantStatus(ChannelConfig state, boolean fromBroadcast) {
        applyConfig(state, fromBroadcast);
    }
    /** Loads the ignored accounts in the background; only the answer of the latest load is taken. */
    public final void loadIgnoredAccounts() {
        runInBackground(new BroadcastConfigRunnable(this, ++requestId, 1));
    }

    /** The slot's voice assignment as this screen holds it: mode, host voice (region), assistant voice (locale). */
    public final ConnectionInfo getConnectionInfo() {
        return new ConnectionInfo(liveSlotId, liveSlotTitle, "", 0, true, false, stationMode, hostVoiceId, null,
                "dual".equals(stationMode) ? assistantVoiceId : "", null, null);
    }
    /** Loads the labels of the chosen voices when one of them has none yet. */
    public final void refreshVoiceLabels() {
        if (hostVoiceSet && hostVoiceLabel.isEmpty() || assistantVoiceSet && assistantVoiceLabel.isEmpty()) {
            runInBackground(new BroadcastLoadTask(this, 0L, 0L, 0L, false));
        }
    }
    /**
     * The running live as the service's status gives it (BroadcastConfigTask, then
     * BroadcastConfigTask3 on the UI thread): its start date and time and how long it has run.
     */
    public int loadGeneration;
    public String timerText = "";
    public String dateText = "";
    public String timeText = "";
    public boolean queueReady;
    public boolean showPending;
    public boolean restartInProgress;
    public int itemCount;
    public boolean allLoaded;
    public boolean configLoaded;
    public boolean scheduleLoaded;
    public boolean statusLoaded;
    public TextView liveTimeText;
    /** Takes the loaded live times; false when the loaded assignment belongs to another slot. */
    public final boolean applySchedule(long startMillis, long endMillis, long elapsedMillis, ConnectionInfo info) {
        if (info == null || !info.key.equals(liveSlotId)) {
            return false;
        }
        configLoaded = true;
        scheduleLoaded = true;
        if (startMillis <= 0L) {
            dateText = "";
            timeText = "";
            timerText = "";
            return true;
        }
        java.util.Date start = new java.util.Date(startMillis);
        dateText = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(start);
        timeText = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA).format(start);
        long seconds = Math.max(0L, (endMillis > startMillis ? endMillis - startMillis : elapsedMillis) / 1000L);
        timerText = String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        return true;
    }
    public final void updateLoadingViews() {
        updateStartButton();
    }
    public final void renderSchedule() {
        refreshRoleViews();
    }
    public final void renderDateTime() {
        liveTimeText.setText(getString(R.string.bc_live_time, dateText, timeText, timerText));
    }
    public final void updateDateTimeControls() {
        liveTimeText.setVisibility(liveRunning && !dateText.isEmpty() ? View.VISIBLE : View.GONE);
    }
    public final void renderStatus() {
        updateDateTimeControls();
        refreshStatusViews();
    }
    public final void updateActionButtons() {
        updateStartButton();
    }
    /** While a live runs, offers to end its session (the service's recovery record) now; ending asks once more (DialogClickListener kind 0). */
    public final void offerStopNow() {
        app.live.RecoverySession running = LiveHelpers.loadLiveSessionRecovery(this);
        if (!liveRunning || running == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(liveTimeText.getText())
                .setPositiveButton(R.string.bc_stop_now_confirm_ok, null)
                .setNegativeButton(R.string.bc_stop_now_confirm_cancel, null)
                .create();
        activeDialog = dialog;
        dialog.setOnDismissListener(new DismissClearer(this, dialog, 0));
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener(this, dialog,
                new Notice(0, running.sessionId, null, null, true), getString(R.string.assistant_status_stopped_detail), 0));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(dialog, 2));
    }
}
