/*
 * Shows a screen where the host or assistant role picks a voice version from a catalog split into
 * preset groups and user-uploaded clones, with search, preview and delete actions on each row.
 * onCreate reads the role and version ids from the intent, builds the session, HTTP client and
 * single-thread executor, and draws any cached catalog at once before loadCatalog refreshes it in
 * the background. applyCatalog fills the voice lists and the labelsById map, and renderLists,
 * renderPresets, renderClones and renderSelectedCard then draw from that shared state. Choosing a
 * voice goes through selectVersion, which either records the choice locally or submits it through
 * AssistantRepository. The busy flag and requestCounter are shared across these paths to block
 * clicks while work runs and to number each request.
 */
package com.obtaza.ailive;

import app.live.ActivityHelper;

import app.common.ItemFactory;
import app.common.RowCallback;

import app.live.ChannelSessionData;
import app.live.CloneVoice;
import app.live.NamedItems;
import app.live.VoiceProfileClient;
import app.live.HttpClientFactory;
import app.live.InsetsUtils;
import app.live.TextFormatUtils;
import app.live.FormTextWatcher;
import app.live.DistributorInfo;
import app.live.RequestBuilder;
import app.live.VoiceSelectionClickListener;
import app.live.MessageText;
import app.live.VoiceClickListener;
import app.live.PlaybackAttemptLedger;
import app.live.VoiceSelectClickListener;
import app.live.DraftRecoveryStore;
import app.live.TrialListenContext;
import auth.ErrorCodes;
import app.live.WavPlayer;
import app.live.UiUpdateTask2;
import app.live.CommercialCredentialStore;
import app.live.Credential;
import app.live.ClickHandler;
import app.live.CallbackAdapter;
import app.live.LoadingController;
import app.live.TaskRunnable2;
import app.live.TabStyles;
import app.live.VoiceSelectionCallback;
import app.live.LiveHelpers;
import app.live.TimeParsing;
import app.live.EditorActionHandler2;
import app.live.AssistantRepository;
import app.live.VoiceAlias;
import app.live.SelectionClickListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * 声音选择页：
 * - 列表展示预设音色 + 克隆音色；
 * - 支持试听 + 选择 + 删除。
 */
public final class VoiceSelectionActivity extends AppCompatActivity {
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_VALUE = 0;
    public static final int SELECTION_MODE = 0;
    /**
     * User-uploaded voices from the last applied catalog; applyCatalog clears and refills it, and
     * renderClones draws from it.
     */
    public final ArrayList cloneVoices = new ArrayList();
    /**
     * Voices whose source type is synthetic_reference; applyCatalog groups them into presets for
     * the tab bar.
     */
    public final ArrayList presetVoices = new ArrayList();
    /**
     * Maps a voice version id to its display label; applyCatalog rebuilds it, and rows, search and
     * the selected card look labels up here, falling back to the raw id when no label exists.
     */
    public final LinkedHashMap labelsById = new LinkedHashMap();
    /**
     * Registered in onStart and removed in onStop, so it stays attached to AssistantRepository
     * only while the screen is visible.
     */
    public final VoiceSelectionCallback catalogListener =
            new VoiceSelectionCallback(this, 1);

    public TextView titleView;
    public TextView subtitleView;
    public TextView statusView;
    public ProgressBar progressBar;
    public EditText searchInput;
    public View searchContainer;
    public View presetTab;
    public View cloneTab;
    public TextView cloneCountView;
    public TextView presetCountView;
    public TextView cloneEmptyView;
    public TextView presetEmptyView;
    public LinearLayout cloneList;
    public LinearLayout presetList;
    public LinearLayout voiceListContainer;
    public View listHeaderView;
    public View presetEmptyContainer;
    public View addButton;
    public View selectedCard;
    public ImageView selectedAvatar;
    public TextView selectedRoleButton;
    public TextView selectedNameView;
    public ImageView previewButton;
    public ViewGroup loadingContainer;
    public LoadingController loader;

    /**
     * Preset voices grouped by category; each group's index is the value stored in
     * selectedPresetIndex and passed to the tab click listeners.
     */
    public List presets = Collections.emptyList();
    /**
     * Index into presets of the group shown in the preset list; readers check the range and use an
     * empty list when it is out of bounds.
     */
    public int selectedPresetIndex;
    /**
     * True when the clone tab is the active tab; it decides which of presetTab and cloneTab is
     * visible.
     */
    public boolean showCloneSelected;

    public RequestBuilder credentials;
    public CommercialCredentialStore session;
    public OkHttpClient httpClient;
    public VoiceProfileClient voiceRepository;
    public ExecutorService executor;
    public DraftRecoveryStore voiceManager;
    public DraftRecoveryStore voiceCache;
    /**
     * Cache key built from backend URL, username and merchant method; the same key is used to read
     * the catalog in onCreate and loadCatalog and to evict an entry that fails to parse.
     */
    public MessageText catalogCacheKey;
    public String backendUrl = "";
    public String role = "host";
    public String currentVersionId = "";
    public String hostVersionId = "";
    public String assistantVersionId = "";
    public String liveSlotId = "";
    /**
     * True only when the merchant's entries contain "merchant.manage"; without it, selection,
     * preview and delete are refused or disabled.
     */
    public boolean canManage;

    /**
     * Empty means no filter; otherwise filterVoices keeps only voices whose label or id contains
     * it.
     */
    public String searchQuery = "";
    /**
     * Incremented for every catalog load and preview task, and again in onDestroy, so each task
     * carries the id current at the time it was started.
     */
    public int requestCounter;
    /**
     * While true, selectVersion and submitVoiceTask return early and row buttons are disabled.
     */
    public boolean busy;
    /**
     * When true, delete buttons stay disabled even if the page is not busy.
     */
    public boolean inputLocked;
    public boolean dualMode;
    public long lastActionTime;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_selection);
        InsetsUtils.applyTopInset(this, R.id.voice_header);

        Intent intent = getIntent();
        // Every extra is normalized here so later checks can compare against empty strings instead
        // of null.
        backendUrl = LiveHelpers.normalizeBaseUrl(intent.getStringExtra("voiceSelectionBackendUrl"));
        liveSlotId = trimToEmpty(intent.getStringExtra("voiceSelectionLiveSlotId"));
        dualMode = intent.getBooleanExtra("voiceSelectionDual", false);
        role = TextFormatUtils.roleOf(intent.getStringExtra("voiceSelectionRole"));
        currentVersionId = trimToEmpty(intent.getStringExtra("voiceSelectionCurrentVersionId"));
        hostVersionId = trimToEmpty(intent.getStringExtra("voiceSelectionHostVersionId"));
        assistantVersionId = trimToEmpty(intent.getStringExtra("voiceSelectionAssistantVersionId"));
        // A missing role-specific id falls back to the current id for that role only; for example
        // role "host" with current id "v7" and no host id gives hostVersionId "v7" and leaves
        // assistantVersionId untouched.
        if (hostVersionId.isEmpty() && "host".equals(role)) {
            hostVersionId = currentVersionId;
        }
        if (assistantVersionId.isEmpty() && "assistant".equals(role)) {
            assistantVersionId = currentVersionId;
        }

        session = new CommercialCredentialStore(this);
        credentials = session.getMerchant();
        canManage = ((List) credentials.entries).contains("merchant.manage");
        httpClient = HttpClientFactory.defaultClient;
        voiceRepository = new VoiceProfileClient(httpClient);
        executor = Executors.newSingleThreadExecutor();
        voiceManager = new DraftRecoveryStore(voiceRepository);

        titleView = (TextView) findViewById(R.id.voice_title);
        subtitleView = (TextView) findViewById(R.id.voice_subtitle);
        statusView = (TextView) findViewById(R.id.voice_status);
        progressBar = (ProgressBar) findViewById(R.id.voice_progress);
        searchInput = (EditText) findViewById(R.id.voice_search_input);
        searchContainer = findViewById(R.id.voice_search_container);
        cloneCountView = (TextView) findViewById(R.id.voice_clone_count_view);
        presetCountView = (TextView) findViewById(R.id.voice_preset_count_view);
        cloneEmptyView = (TextView) findViewById(R.id.voice_clone_empty);
        presetEmptyView = (TextView) findViewById(R.id.voice_preset_empty);
        cloneList = (LinearLayout) findViewById(R.id.voice_clone_list);
        presetList = (LinearLayout) findViewById(R.id.voice_preset_list);
        voiceListContainer = (LinearLayout) findViewById(R.id.voice_list_container);
        listHeaderView = findViewById(R.id.list_header);
        presetTab = findViewById(R.id.voice_tab_preset);
        cloneTab = findViewById(R.id.voice_tab_clone);
        presetEmptyContainer = findViewById(R.id.voice_preset_empty_container);
        addButton = findViewById(R.id.live_assistant_add_button);
        selectedCard = findViewById(R.id.voice_selected_card);
        selectedAvatar = (ImageView) findViewById(R.id.voice_selected_avatar);
        selectedRoleButton = (TextView) findViewById(R.id.voice_selected_role_button);
        selectedNameView = (TextView) findViewById(R.id.voice_selected_name);
        previewButton = (ImageView) findViewById(R.id.voice_selected_preview);
        loadingContainer = (ViewGroup) findViewById(R.id.voice_loading_layout);
        loader = LoadingController.create(this, loadingContainer, 1, false,
                loadingContainer.getChildAt(0));

        // 顶部按钮：返回 + 添加
        findViewById(R.id.voice_back_button).setOnClickListener(new VoiceSelectionClickListener(this, 0));

        addButton.setOnClickListener(new VoiceSelectionClickListener(this, 1));

        searchInput.addTextChangedListener(new FormTextWatcher(7, this));
        searchContainer.setTag(R.id.tag_titlebar_loading_enabled, Boolean.TRUE);

        searchInput.setOnEditorActionListener(new EditorActionHandler2(this, 4));

        // 主播页与副播页使用不同标题；副标题始终隐藏
        boolean isHostPage = "host".equals(role);
        titleView.setText(isHostPage ? R.string.voice_ip_page_title : R.string.voice_select_title);
        subtitleView.setVisibility(View.GONE);

        // Without a token, ready credentials and a backend URL, nothing is loaded; the cache and
        // cache key stay unset, and the status explains why.
        if (!isConfigured()) {
            showStatus(getString(R.string.live_assistant_missing_config), true);
            return;
        }

        voiceCache = DraftRecoveryStore.getInstance(this);
        catalogCacheKey = new MessageText(backendUrl, session.getUsername(), (String) credentials.method);
        DistributorInfo cached = voiceCache != null
                ? voiceCache.readCache(catalogCacheKey, "voice.catalog.v1")
                : null;
        PlaybackAttemptLedger parsed = null;
        // A cached catalog that fails to parse is evicted so the next read does not hit the same
        // broken entry; the screen then behaves as if nothing was cached.
        if (cached != null) {
            try {
                parsed = LiveHelpers.parseVoiceCatalog(cached.key);
            } catch (JSONException exception) {
                voiceCache.evictEntry(catalogCacheKey, "voice.catalog.v1");
            }
        }
        // With no usable cache the loader is hidden here; with one, the cached lists are drawn
        // immediately and the network refresh below updates them later.
        if (parsed == null) {
            loader.hide();
        } else {
            applyCatalog((ChannelSessionData) parsed.period);
            renderLists();
        }
        // Runs whether or not a cache was found, so the catalog is always refreshed once on
        // creation.
        loadCatalog();
    }

    @Override
    public final void onStart() {
        super.onStart();
        AssistantRepository.addListener(catalogListener);
    }

    @Override
    public final void onStop() {
        // Removal is done under AssistantRepository.lock so it does not race with other code using
        // the shared listener list.
        synchronized (AssistantRepository.lock) {
            AssistantRepository.listeners.remove(catalogListener);
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Bumping the counter gives the current value a newer id than any task already queued, and
        // busy is cleared before teardown.
        requestCounter++;
        busy = false;
        if (voiceManager != null) {
            // The player is detached from the manager before it is stopped, and the manager is
            // then nulled so submitVoiceTask returns early afterwards.
            WavPlayer player = (WavPlayer) voiceManager.secondary;
            voiceManager.secondary = null;
            if (player != null) {
                player.stop();
            }
            voiceManager = null;
        }
        ActivityHelper.shutdownClient(httpClient);
        // The executor is shut down and nulled so any later loadCatalog or submitVoiceTask call
        // sees it missing and returns without queuing work.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Releasing the manager's resources on pause keeps preview audio from continuing while the
        // page is not in front.
        if (voiceManager != null) {
            voiceManager.releaseResources();
        }
        super.onPause();
    }

    /**
     * Starts a background catalog fetch on the single-thread executor, tagged with a fresh request
     * id. It does nothing once the activity is finishing or destroyed, the executor is gone, or
     * the page is not configured.
     */
    public final void loadCatalog() {
        if (isFinishing() || isDestroyed() || executor == null || executor.isShutdown() || !isConfigured()) {
            return;
        }
        int requestId = ++requestCounter;
        // The cache is read again here instead of reusing the result from onCreate, so later calls
        // see the latest cached entry.
        boolean hasCachedCatalog = voiceCache != null
                && catalogCacheKey != null
                && voiceCache.readCache(
                        catalogCacheKey,
                        "voice.catalog.v1") != null;
        // With a cached catalog already on screen the refresh runs quietly; only a first load
        // without a cache shows the busy state and disables the loading container.
        if (!hasCachedCatalog) {
            setBusy(true);
            if (loadingContainer != null) {
                loadingContainer.setEnabled(false);
            }
        }
        executor.execute(
                new UiUpdateTask2(
                        this,
                        (String) credentials.method,
                        ErrorCodes.currentSession(),
                        requestId,
                        hasCachedCatalog,
                        7));
    }

    /**
     * Applies a chosen voice to the current role. The version id is trimmed and empty ids are
     * ignored. Selection is refused when busy, when the user cannot manage, or when the live slot
     * or configuration is missing.
     */
    public final void selectVersion(String versionId) {
        // 忙碌时拦截所有选择操作
        if (busy) {
            return;
        }
        if (!canManage) {
            showStatus(getString(R.string.merchant_version_edit_secondary_merchant), true);
            return;
        }
        String selectedId = versionId.trim();
        if (selectedId.isEmpty()) {
            return;
        }
        String currentRole = TextFormatUtils.roleOf(role);
        if (!isConfigured() || liveSlotId.isEmpty()) {
            showStatus(getString(R.string.live_assistant_missing_config), true);
            return;
        }
        // The request always carries both roles' ids, replacing only the current role's. For
        // example, with assistant role, host id "h1" and choice "a2", it becomes (2, "h1", "a2",
        // dualMode); with host role, it becomes (2, "a2", assistantVersionId, dualMode).
        boolean assistantSelected = "assistant".equals(currentRole);
        Credential params = new Credential(
                2,
                assistantSelected ? hostVersionId : selectedId,
                assistantSelected ? selectedId : assistantVersionId,
                dualMode);
        // The label falls back to the id itself when the catalog has no label for it.
        String versionVoiceName = (String) labelsById.get(selectedId);
        if (versionVoiceName == null) {
            versionVoiceName = selectedId;
        }
        String voiceName = versionVoiceName;
        // When the parameters are not usable, the choice is applied to the rows and card on screen
        // and returned to the caller with saved set to false. No server request is made, and the
        // activity stays open.
        if (!params.isUsable()) {
            updateSelectedVersion(currentRole, selectedId);
            showStatus(getString(R.string.voice_unsupported_message), false);
            // 仅在本地生效：结果中标记为未保存
            setResult(Activity.RESULT_OK, new Intent()
                    .putExtra("voiceSelectionResultVersionId", selectedId)
                    .putExtra("voiceSelectionResultLabel", voiceName)
                    .putExtra("voiceSelectionResultRole", currentRole)
                    .putExtra("voiceSelectionResultSaved", false));
            return;
        }

        // startRequest returning false means the request was not submitted, which is reported to
        // the user as a busy message; what happens after a successful submit is left to the
        // registered listener.
        boolean submitted = AssistantRepository.startRequest(
                backendUrl,
                (String) credentials.method,
                session.getToken(),
                liveSlotId,
                assistantSelected ? "assistant" : "host",
                voiceName,
                params);
        if (!submitted) {
            showStatus(getString(R.string.voice_select_busy), true);
        }
    }

    /**
     * Starts a preview task for one voice on the executor. It is refused when the user cannot
     * manage, when any required piece is missing, when the page is busy, or when the request was
     * built for a different backend, user or merchant than the current session.
     */
    public final void submitVoiceTask(TrialListenContext request) {
        if (!canManage) {
            showStatus(getString(R.string.merchant_version_edit_secondary_merchant), true);
            return;
        }
        if (request == null || executor == null || busy || voiceManager == null) {
            return;
        }
        if (!request.matches(
                backendUrl,
                session.getUsername(),
                session.getMerchant())) {
            showStatus(getString(R.string.voice_preview_auth_mismatch), true);
            return;
        }
        // Resources held for any earlier preview are released before the new task gets its id and
        // the busy state.
        voiceManager.releaseResources();
        int requestId = ++requestCounter;
        setBusy(true);
        showStatus(getString(R.string.voice_local_loading), false);
        // The token is checked after setBusy(true), so this branch must clear busy again or the
        // page would stay locked.
        if (session.getToken().isEmpty()) {
            setBusy(false);
            showStatus(getString(R.string.voice_preview_auth_mismatch), true);
            return;
        }
        executor.execute(new TaskRunnable2(
                this,
                voiceManager,
                request,
                requestId,
                26));
    }

    /**
     * Rebuilds all voice lists from a catalog. Voices are kept only when their source type is
     * user_uploaded (clones) or synthetic_reference (presets); any other type is skipped entirely
     * and gets no label.
     */
    public final void applyCatalog(ChannelSessionData catalog) {
        cloneVoices.clear();
        presetVoices.clear();
        labelsById.clear();
        // Provider display names are keyed by profile id so each voice version can borrow the name
        // of its profile.
        LinkedHashMap namesByProviderId = new LinkedHashMap();
        for (VoiceAlias info : (List<VoiceAlias>) catalog.liveSessions) {
            namesByProviderId.put(info.id, info.displayName);
        }
        for (CloneVoice voice : (List<CloneVoice>) catalog.pastSessions) {
            boolean isUserUploaded = "user_uploaded".equals(voice.sourceType);
            boolean isSysPreset = "synthetic_reference".equals(voice.sourceType);
            if (!isUserUploaded && !isSysPreset) {
                continue;
            }
            String providerName = (String) namesByProviderId.get(voice.voiceProfileId);
            // The label starts as the type name, is replaced by a non-blank trimmed provider name,
            // and gains a suffix only for versions above 1; for example provider "Warm" with
            // version 3 gives "Warm · v3", and version 1 gives just "Warm".
            String label = isUserUploaded
                    ? getString(R.string.voice_type_user_uploaded)
                    : getString(R.string.voice_type_synthetic_reference);
            if (providerName != null && !providerName.trim().isEmpty()) {
                label = providerName.trim();
            }
            if (voice.version > 1) {
                label += " · v" + voice.version;
            }
            labelsById.put(voice.id, label);
            if (isUserUploaded) {
                cloneVoices.add(voice);
            } else {
                presetVoices.add(voice);
            }
        }
        presets = ActivityHelper.groupByCategory(presetVoices, labelsById);
        // selectedPresetIndex resets to 0 and moves to the first group containing the current id,
        // compared after trimming the voice id; if no group contains it, the first group stays
        // selected.
        String selectedId = ActivityHelper.nullToTrimmed(currentVersionId);
        selectedPresetIndex = 0;
        if (presets != null && !presets.isEmpty() && !selectedId.isEmpty()) {
            for (int index = 0; index < presets.size(); index++) {
                boolean found = false;
                List items = ((NamedItems) presets.get(index)).items;
                for (Object voiceObject : items) {
                    CloneVoice voice = (CloneVoice) voiceObject;
                    if (selectedId.equals(voice.id.trim())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    selectedPresetIndex = index;
                    break;
                }
            }
        }
        // The clone tab is switched on when the current id matches a clone exactly. This code only
        // sets the flag to true; renderLists is where it is turned off.
        if (!currentVersionId.isEmpty()) {
            String currentId = currentVersionId;
            for (Object cloneObject : cloneVoices) {
                if (currentId.equals(((CloneVoice) cloneObject).id)) {
                    showCloneSelected = true;
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the tab bar and then redraws the selected card, both lists and the tab visibility,
     * in that order, from the state applyCatalog left.
     */
    public final void renderLists() {
        voiceListContainer.removeAllViews();
        // Each tab is stored as a one-element array holding its preset group index, with -1 added
        // last for the clone group.
        ArrayList indexList = new ArrayList();
        for (int i = 0; i < presets.size(); i++) {
            indexList.add(new int[]{i});
        }
        boolean hasClone = !cloneVoices.isEmpty();
        if (hasClone) {
            // -1 表示克隆音色分组
            indexList.add(new int[]{-1});
        }
        // Tabs are shown only when there is more than one group. For example, two preset groups
        // plus clones make three tabs, while a single group hides the header. With no tabs, the
        // clone view is used only when there are no presets but clones exist.
        boolean showTabs = indexList.size() > 1;
        listHeaderView.setVisibility(showTabs ? View.VISIBLE : View.GONE);
        if (!showTabs) {
            showCloneSelected = presets.isEmpty() && hasClone;
        } else {
            // The clone tab cannot stay active once the catalog has no clones.
            if (showCloneSelected && !hasClone) {
                showCloneSelected = false;
            }
            LayoutInflater inflater = LayoutInflater.from(this);
            int count = indexList.size();
            for (int index = 0; index < count; index++) {
                int idx = ((int[]) indexList.get(index))[0];
                TextView tab = (TextView) inflater.inflate(
                        R.layout.item_voice_tab, voiceListContainer, false);
                if (idx == -1) {
                    tab.setText(getString(R.string.voice_tab_format,
                            getString(R.string.voice_clone_group_label), cloneVoices.size()));
                    TabStyles.applyTabStyle(tab, showCloneSelected);
                } else {
                    NamedItems group = (NamedItems) presets.get(idx);
                    String typeName = getString(ActivityHelper.categoryLabelRes(group.name));
                    int itemCount = group.items.size();
                    tab.setText(getString(R.string.voice_tab_format, typeName, itemCount));
                    // A preset tab is highlighted only when the clone tab is inactive and its
                    // index is the selected group, so exactly one tab is highlighted.
                    TabStyles.applyTabStyle(tab, !showCloneSelected && idx == selectedPresetIndex);
                }
                tab.setOnClickListener(new SelectionClickListener(this, idx, 1));
                voiceListContainer.addView(tab);
            }
        }
        renderSelectedCard();
        renderPresets();
        renderClones();
        updateTabVisibility();
    }

    /**
     * Shows the voice picked for the page's role, or hides the card when that role has no version
     * id. The preview request is built from the current session and the id; if it cannot be built,
     * the preview button is disabled but still gets a listener holding null.
     */
    public final void renderSelectedCard() {
        if (selectedCard == null) {
            return;
        }
        boolean isHostPage = "host".equals(role);
        String versionId = isHostPage ? hostVersionId : assistantVersionId;
        if (versionId.isEmpty()) {
            selectedCard.setVisibility(View.GONE);
            return;
        }
        selectedCard.setVisibility(View.VISIBLE);
        selectedAvatar.setImageResource(isHostPage
                ? R.drawable.ic_live_avatar_host
                : R.drawable.ic_live_avatar_ai);
        selectedRoleButton.setText(isHostPage
                ? R.string.live_assistant_host
                : R.string.live_assistant_assistant);
        selectedRoleButton.setBackgroundResource(isHostPage
                ? R.drawable.bg_app_status_muted
                : R.drawable.bg_voice_hero_live);
        selectedRoleButton.setTextColor(getColor(isHostPage
                ? R.color.app_accent
                : R.color.app_live_text));
        String voiceName = (String) labelsById.get(versionId);
        selectedNameView.setText(voiceName != null ? voiceName : versionId);
        TrialListenContext previewRequest = null;
        if (isConfigured()) {
            try {
                previewRequest = TrialListenContext.create(
                        backendUrl,
                        session.getUsername(),
                        (String) credentials.method,
                        versionId);
            } catch (IllegalArgumentException exception) {
                previewRequest = null;
            }
        }
        previewButton.setEnabled(!busy && canManage && previewRequest != null);
        previewButton.setOnClickListener(new VoiceSelectClickListener(this, previewRequest, 1));
    }

    /**
     * Draws the currently selected preset group after filtering. An out-of-range index yields an
     * empty list and an empty category name in the count text. The empty message changes depending
     * on whether a search is active.
     */
    public final void renderPresets() {
        int index = selectedPresetIndex;
        List presetItems = index >= 0 && index < presets.size()
                ? ((NamedItems) presets.get(selectedPresetIndex)).items
                : Collections.emptyList();
        List items = filterVoices(presetItems);
        presetEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        presetEmptyView.setText(
                searchQuery.isEmpty()
                        ? getString(R.string.voice_empty_preset)
                        : getString(R.string.voice_search_empty));
        presetCountView.setText(getString(
                R.string.voice_list_count_format,
                index >= 0 && index < presets.size()
                        ? getString(ActivityHelper.categoryLabelRes(
                        ((NamedItems) presets.get(selectedPresetIndex)).name))
                        : "",
                items.size()));
        // Syncs the list's child rows with the filtered voices, using the same row factory and
        // callbacks as renderClones but the "voice-preset" key.
        ActivityHelper.syncChildren(
                presetList,
                items,
                "voice-preset",
                new ItemFactory(23),
                new CallbackAdapter(this, 10, presetList),
                new RowCallback(12, this));
    }

    /**
     * Draws all clone voices after filtering, with the count and empty message computed the same
     * way as for presets.
     */
    public final void renderClones() {
        List items = filterVoices(cloneVoices);
        cloneEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        cloneEmptyView.setText(
                searchQuery.isEmpty()
                        ? getString(R.string.voice_empty_clone)
                        : getString(R.string.voice_search_empty));
        cloneCountView.setText(getString(
                R.string.voice_list_count_format,
                getString(R.string.voice_clone_group_label),
                items.size()));
        ActivityHelper.syncChildren(
                cloneList,
                items,
                "voice-clone",
                new ItemFactory(23),
                new CallbackAdapter(this, 10, cloneList),
                new RowCallback(12, this));
    }

    /**
     * Returns the source list itself when no search is active, otherwise a new list. Matching is a
     * case-insensitive substring test on label plus id; for example query "warm" matches label
     * "Warm · v2" with id "abc", because "warm · v2 abc" contains it.
     */
    public final List filterVoices(List source) {
        if (searchQuery.isEmpty()) {
            return source;
        }
        String keyword = searchQuery.toLowerCase(Locale.getDefault());
        ArrayList result = new ArrayList();
        for (Object voiceObject : source) {
            CloneVoice voice = (CloneVoice) voiceObject;
            String label = labelsById.get(voice.id) != null ? (String) labelsById.get(voice.id) : "";
            String searchable = (label + " " + voice.id).toLowerCase(Locale.getDefault());
            if (searchable.contains(keyword)) {
                result.add(voice);
            }
        }
        return result;
    }

    /**
     * Fills one voice row. It sets the label, the update time for usable voices, the selected mark
     * for the page's role, disabled styling for unusable voices, and the select, preview and
     * delete actions. The row tag is set to the voice id, which updateRowBindings uses to find the
     * row later.
     */
    public final void bindVoiceRow(View row, CloneVoice voice) {
        TextView nameView = row.findViewById(R.id.voice_name_text);
        TextView timeView = row.findViewById(R.id.voice_time_text);
        View previewButton = row.findViewById(R.id.voice_preview_button);
        TextView selectButton = row.findViewById(R.id.voice_select_button);
        View selectedMark = row.findViewById(R.id.voice_selected_mark);
        View deleteButton = row.findViewById(R.id.voice_delete_button);

        String voiceId = voice.id;
        String label = labelsById.containsKey(voiceId)
                ? (String) labelsById.get(voiceId)
                : voiceId;
        nameView.setText(label);
        if (timeView != null) {
            // The time text appears only for usable voices; a creation time that cannot be parsed
            // shows the "unknown" text instead of a blank.
            if (voice.isUsable()) {
                ZonedDateTime zonedTime =
                        TimeParsing.parseZonedDateTime(voice.createdAt, ZoneId.systemDefault());
                String localTime = zonedTime != null
                        ? TimeParsing.slashMonthDayFormatter.format(zonedTime)
                        : "";
                timeView.setText(localTime.isEmpty()
                        ? getString(R.string.voice_update_time_unknown)
                        : getString(R.string.voice_update_time_format, localTime));
                timeView.setVisibility(View.VISIBLE);
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
        // The host page marks the row matching hostVersionId; every other role marks the row
        // matching assistantVersionId.
        boolean selected = voiceId.equals(hostVersionId);
        boolean assistantSelected = voiceId.equals(assistantVersionId);
        if (!"host".equals(role)) {
            selected = assistantSelected;
        }
        if (selectedMark != null) {
            selectedMark.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        if (!voice.isUsable()) {
            row.setBackgroundResource(selected
                    ? R.drawable.bg_voice_item_disabled_selected
                    : R.drawable.bg_voice_item_disabled);
            if (previewButton != null) {
                previewButton.setBackgroundResource(selected
                        ? R.drawable.bg_voice_action_selected_disabled
                        : R.drawable.bg_voice_action_primary_disabled);
            }
        }

        if (selectButton != null) {
            // The select button is hidden on the row that is already selected, so the same voice
            // cannot be selected twice.
            selectButton.setVisibility(selected ? View.GONE : View.VISIBLE);
            selectButton.setEnabled(!busy && canManage);
            selectButton.setOnClickListener(new VoiceClickListener(this, voiceId, 0));
        }

        row.setTag(voiceId);
        row.setOnClickListener(new VoiceClickListener(this, voiceId, 1));
        TrialListenContext previewRequest = null;
        if (isConfigured()) {
            try {
                previewRequest = TrialListenContext.create(
                        backendUrl,
                        session.getUsername(),
                        (String) credentials.method,
                        voiceId);
            } catch (IllegalArgumentException exception) {
                previewRequest = null;
            }
        }
        previewButton.setOnClickListener(new VoiceSelectClickListener(this, previewRequest, 0));
        previewButton.setEnabled(!busy && canManage && previewRequest != null);
        if (deleteButton != null) {
            // Delete also needs inputLocked to be false, matching the rule in setRowsEnabled.
            deleteButton.setEnabled(!busy && !inputLocked && canManage);
            deleteButton.setOnClickListener(new ClickHandler(this, voice, label, 11));
        }
    }

    /** 从容器中找到匹配旧/新版本 ID 的行并重新绑定其选中态。 */
    public final void updateRowBindings(LinearLayout container, String oldId, String newId) {
        // Each row whose tag equals the old or new id is rebound. Its voice is searched in presets
        // first and then in clones, and rows whose voice no longer exists are left as they are.
        if (container == null) {
            return;
        }
        int count = container.getChildCount();
        for (int index = 0; index < count; index++) {
            View row = container.getChildAt(index);
            Object tag = row.getTag();
            if (!(tag instanceof String) || (!tag.equals(oldId) && !tag.equals(newId))) {
                continue;
            }
            CloneVoice voice = null;
            for (Object voiceObject : presetVoices) {
                CloneVoice candidate = (CloneVoice) voiceObject;
                if (candidate.id.equals(tag)) {
                    voice = candidate;
                    break;
                }
            }
            if (voice == null) {
                for (Object voiceObject : cloneVoices) {
                    CloneVoice candidate = (CloneVoice) voiceObject;
                    if (candidate.id.equals(tag)) {
                        voice = candidate;
                        break;
                    }
                }
            }
            if (voice != null) {
                bindVoiceRow(row, voice);
            }
        }
    }

    /**
     * Records a new choice for one role and refreshes only the affected rows and the selected
     * card, without re-rendering the lists. A blank id is ignored. For example, with the assistant
     * role, "a1" moving to "a2" rebinds both rows.
     */
    public final void updateSelectedVersion(String currentRole, String versionId) {
        String normalizedRole = TextFormatUtils.roleOf(currentRole);
        String normalizedId = trimToEmpty(versionId);
        if (normalizedId.isEmpty()) {
            return;
        }
        String previousId;
        if ("assistant".equals(normalizedRole)) {
            previousId = assistantVersionId;
            assistantVersionId = normalizedId;
        } else {
            previousId = hostVersionId;
            hostVersionId = normalizedId;
        }
        currentVersionId = normalizedId;
        // 就地刷新前一个 / 当前选中的两行
        updateRowBindings(cloneList, previousId, normalizedId);
        updateRowBindings(presetList, previousId, normalizedId);
        renderSelectedCard();
    }

    /**
     * Busy state controls the progress bar and all row actions at once; actions are enabled only
     * when not busy and the user can manage.
     */
    public final void setBusy(boolean value) {
        busy = value;
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        setRowsEnabled(cloneList, !value && canManage);
        setRowsEnabled(presetList, !value && canManage);
    }

    /**
     * All five conditions must hold; an empty token or backend URL alone makes the page
     * unconfigured.
     */
    public final boolean isConfigured() {
        return credentials != null
                && credentials.isReady()
                && session != null
                && !session.getToken().isEmpty()
                && !backendUrl.isEmpty();
    }

    /**
     * The status line stays visible once shown; the error flag only chooses the danger or success
     * color.
     */
    public final void showStatus(String message, boolean error) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(message);
        statusView.setTextColor(getColor(error ? R.color.app_danger : R.color.app_success));
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Enables or disables the preview, select and delete buttons in every row of a list; rows
     * without a given button are skipped, and delete is additionally held off while input is
     * locked.
     */
    public final void setRowsEnabled(LinearLayout list, boolean enabled) {
        if (list == null) {
            return;
        }
        int count = list.getChildCount();
        for (int index = 0; index < count; index++) {
            View row = list.getChildAt(index);
            View previewButton = row.findViewById(R.id.voice_preview_button);
            if (previewButton != null) {
                previewButton.setEnabled(enabled);
            }
            View selectButton = row.findViewById(R.id.voice_select_button);
            if (selectButton != null) {
                selectButton.setEnabled(enabled);
            }
            View deleteButton = row.findViewById(R.id.voice_delete_button);
            if (deleteButton != null) {
                deleteButton.setEnabled(enabled && !inputLocked);
            }
        }
    }

    /**
     * Shows exactly one of the preset and clone tabs. The preset empty container is shown only
     * when the preset tab is active and the selected group has items before any search filtering.
     */
    public final void updateTabVisibility() {
        presetTab.setVisibility(showCloneSelected ? View.GONE : View.VISIBLE);
        cloneTab.setVisibility(showCloneSelected ? View.VISIBLE : View.GONE);
        addButton.setVisibility(View.VISIBLE);
        List presetItems = selectedPresetIndex >= 0 && selectedPresetIndex < presets.size()
                ? ((NamedItems) presets.get(selectedPresetIndex)).items
                : Collections.emptyList();
        boolean showPresetContent = !showCloneSelected && !presetItems.isEmpty();
        presetEmptyContainer.setVisibility(showPresetContent ? View.VISIBLE : View.GONE);
    }
}
