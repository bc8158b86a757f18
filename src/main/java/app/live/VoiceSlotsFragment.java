/*
 * Shows a screen of cloned voices and synthetic reference voices, grouped into category tabs, and
 * marks which live slots use each voice. A cached catalog and slot list are shown first, then
 * fresh data is requested on a single background executor. onViewCreated wires the views and
 * helpers and checks readiness. It then passes any cached payloads to applyCatalog and calls
 * loadSlots. applyCatalog rebuilds the shared collections (voiceItems, syntheticItems, titles,
 * activeStates, slotGroups, slotSummary), which renderItems and renderGroups turn into rows and
 * tabs. The loading, catalogLoading and slotBusy flags block overlapping work and decide which
 * buttons are enabled.
 */
package app.live;

import auth.ErrorCodes;

import android.os.Bundle;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.sheet.TaskRunnable;

import com.obtaza.ailive.MainActivity;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import actions.ActivityClickAction;

/**
 * Implements Refreshable, so a host can call refresh(). That call starts loadSlots only when the
 * screen is ready and no catalog load or other loading is running.
 */
public final class VoiceSlotsFragment extends Fragment
        implements Refreshable {

    /**
     * Despite its name, this holds the normalized backend base URL taken from the host
     * MainActivity; isReady requires it to be non-empty.
     */
    public String merchantId = "";
    public CommercialCredentialStore accountInfo;
    /**
     * The credential store's merchant data: its entries list decides canManage, and its method
     * string is sent as the token for requests and used in cache keys.
     */
    public RequestBuilder authState;
    /**
     * The default OkHttpClient from HttpClientFactory, shared by both API clients and handed to
     * ActivityHelper.shutdownClient in onDestroyView.
     */
    public OkHttpClient dataStore;
    public VoiceProfileClient catalogRepo;
    public ApiClient3 slotRepo;
    /**
     * Single-threaded, so submitted tasks run one at a time in submission order. It is null before
     * onViewCreated and after onDestroyView, and callers check for that.
     */
    public ExecutorService executor;
    /**
     * Wraps catalogRepo. Its secondary field can hold a WavPlayer, which onDestroyView detaches
     * and stops.
     */
    public DraftRecoveryStore syncClient;
    public DraftRecoveryStore cacheStore;
    /**
     * Cache key built from the backend URL, username and auth method; it stays null when the
     * screen is not ready.
     */
    public MessageText cacheKey;
    public LoadingController loadingHelper;
    /**
     * True only when the merchant entries contain "merchant.manage"; gates the play, edit and
     * action buttons.
     */
    public boolean canManage;
    public boolean loading;
    /**
     * True while a catalog request is queued or running, so refresh and loadSlots do not start a
     * second one.
     */
    public boolean catalogLoading;
    /**
     * Set by onSubmitVoice while a voice update runs; it disables edit buttons and blocks further
     * submissions.
     */
    public boolean slotBusy;
    /**
     * Increased for every new request and on view destruction; each background task gets the value
     * current when it was submitted.
     */
    public int requestId;
    public ChannelSessionData catalog;
    /**
     * Raw cached payload strings for the catalog and the slot list last applied from cache.
     */
    public String catalogToken;
    public String slotsToken;

    /**
     * Items whose isClone() is true, shown in slotsContainer.
     */
    public final ArrayList voiceItems = new ArrayList<>();
    /**
     * Non-clone items whose sourceType is "synthetic_reference"; they feed slotGroups.
     */
    public final ArrayList syntheticItems = new ArrayList<>();
    /**
     * Display title per item id, filled for every catalog item, including those that land in
     * neither list.
     */
    public final LinkedHashMap titles = new LinkedHashMap<>();
    /**
     * Session status keyed by voice profile id; renderItems treats the value "active" as active.
     */
    public final LinkedHashMap activeStates = new LinkedHashMap<>();
    public List slotGroups = Collections.emptyList();
    public TagMatcher slotSummary = TagMatcher.EMPTY;
    /**
     * Name of the selected category tab, kept across renders until that group disappears.
     */
    public String selectedGroupId = "";

    /**
     * View references are cleared in onDestroyView, so every render method checks them for null
     * first.
     */
    public View rootView;
    public TextView statusText;
    public LinearLayout slotsContainer;
    public ProgressBar progressBar;
    public TextView emptyText;
    public LinearLayout tabsContainer;
    public View tabsDivider;
    public LinearLayout itemsContainer;
    public View itemsDivider;

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters.
        return inflater.inflate(2131558498, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup toolbar =
                (ViewGroup) view.findViewById(2131364008);
        InsetsUtils.bindToolbarInset(toolbar, null);
        // The backend URL is normalized before use, because it is part of both the cache key and
        // each TrialListenContext.
        merchantId = LiveHelpers.normalizeBaseUrl(
                ((MainActivity) requireActivity())
                        .resolveBackendUrl());
        accountInfo = new CommercialCredentialStore(requireContext());
        authState = accountInfo.getMerchant();
        // Casts authState.entries to a List; only this permission string enables management
        // actions.
        canManage = ((List) authState.entries).contains("merchant.manage");
        dataStore = HttpClientFactory.defaultClient;
        catalogRepo = new VoiceProfileClient(dataStore);
        slotRepo = new ApiClient3(dataStore);
        executor = Executors.newSingleThreadExecutor();
        syncClient = new DraftRecoveryStore(
                catalogRepo);
        rootView = view;
        statusText = (TextView) view
                .findViewById(2131364051);
        progressBar = (ProgressBar) view
                .findViewById(2131364007);
        slotsContainer = (LinearLayout) view
                .findViewById(2131363979);
        emptyText = (TextView) view
                .findViewById(2131363990);
        tabsContainer = (LinearLayout) view
                .findViewById(2131363987);
        tabsDivider = view
                .findViewById(2131363988);
        itemsContainer = (LinearLayout) view
                .findViewById(2131364006);
        itemsDivider = view
                .findViewById(2131364005);

        // The root view must be a ScrollView whose first child is the content group, or these
        // casts throw. The content's first child is passed as skipped to LoadingController.attach.
        ViewGroup content = (ViewGroup) ((ScrollView) view)
                .getChildAt(0);
        View[] skipped = {
                content.getChildAt(0)
        };
        loadingHelper = LoadingController.attach(requireContext(),
                content,
                1, false, skipped);

        view.findViewById(2131363961)
                .setOnClickListener(new ActivityClickAction(9, this));

        // When not ready, the method shows an error status, disables the action button and returns
        // before cacheStore or cacheKey are set. Later loadSlots calls return at their own
        // readiness check.
        if (!isReady()) {
            setLoading(false);
            setStatus(getString(2131888231),
                    true);
            LiveHelpers.updateActionButton(
                    view, false, false);
            return;
        }

        cacheStore = DraftRecoveryStore
                .getInstance(requireContext());
        // Including the username and auth method keeps cached entries from one account or backend
        // from being read under another.
        cacheKey = new MessageText(
                merchantId,
                accountInfo.getUsername(),
                (String) authState.method);
        DistributorInfo cached =
                cacheStore != null
                        ? cacheStore.readCache(cacheKey,
                                "voice.catalog.v1")
                        : null;
        // A cached catalog is applied right away. If it fails to parse, the entry is evicted and
        // the screen falls back to a normal load, like the no-cache branch.
        if (cached != null) {
            ChannelSessionData catalogData;
            try {
                catalogData = (ChannelSessionData) LiveHelpers
                        .parseVoiceCatalog(cached.key)
                        .period;
            } catch (org.json.JSONException e) {
                cacheStore.evictEntry(cacheKey,
                        "voice.catalog.v1");
                loadingHelper.hide();
                loadSlots();
                return;
            }
            // A bad cached slot list is evicted, but the catalog is still applied with a null slot
            // list, which leaves the previous slotSummary in place.
            DistributorInfo cachedSlots =
                    cacheStore != null
                            && cacheKey != null
                                    ? cacheStore.readCache(cacheKey,
                                            "live-slots.list.v1")
                                    : null;
            DecodedSlotsPayload cachedSlotList =
                    null;
            if (cachedSlots != null) {
                try {
                    cachedSlotList = ApiClient3
                            .parseSlots(cachedSlots.key);
                } catch (org.json.JSONException e) {
                    cacheStore.evictEntry(cacheKey,
                            "live-slots.list.v1");
                }
            }
            applyCatalog(catalogData,
                    cachedSlotList);
            // Tokens are recorded only after applyCatalog succeeds. slotsToken is set only when
            // the slot list parsed.
            catalogToken = cached.key;
            if (cachedSlotList != null) {
                slotsToken = cachedSlots.key;
            }
            // A refresh is still requested. Because catalog is now non-null, loadSlots runs
            // quietly without the spinner or the loading status.
            loadSlots();
        } else {
            // With no cache the loader overlay is hidden here, and loadSlots shows its own
            // progress state instead.
            loadingHelper.hide();
            loadSlots();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Hidden fragments skip the refresh; refresh itself ignores calls while a load is running.
        if (!isHidden()) {
            refresh();
        }
    }

    @Override
    public final void onPause() {
        if (syncClient != null) {
            // Frees whatever syncClient holds whenever the screen leaves the foreground.
            syncClient.releaseResources();
        }
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        // After this bump, requestId differs from the id held by any task already submitted. The
        // flags are cleared so they cannot stay set across view recreation.
        requestId++;
        catalogLoading = false;
        slotBusy = false;
        if (syncClient != null) {
            // The player is detached from syncClient before it is stopped, so the store no longer
            // references it.
            WavPlayer player =
                    (WavPlayer) syncClient
                            .secondary;
            syncClient.secondary = null;
            if (player != null) {
                player.stop();
            }
            syncClient = null;
        }
        ActivityHelper
                .shutdownClient(dataStore);
        if (executor != null) {
            // shutdownNow interrupts the running task and drops queued ones. Nulling executor
            // makes loadSlots, activateSlot and onSubmitVoice return early afterwards.
            executor.shutdownNow();
        }
        executor = null;
        loading = false;
        // Every view reference is dropped so rendering calls made after destruction exit at their
        // null checks.
        rootView = null;
        statusText = null;
        progressBar = null;
        cacheStore = null;
        cacheKey = null;
        loadingHelper = null;
        slotsContainer = null;
        emptyText = null;
        tabsContainer = null;
        tabsDivider = null;
        itemsContainer = null;
        itemsDivider = null;
        super.onDestroyView();
    }

    @Override
    public final void refresh() {
        // Also requires catalogRepo, which is only set once onViewCreated has run.
        if (!isReady()
                || catalogRepo == null
                || loading
                || catalogLoading) {
            return;
        }
        loadSlots();
    }

    public final void loadSlots() {
        if (!isReady()
                || executor == null
                || loading
                || catalogLoading) {
            return;
        }
        // hasContent is true when either a cached catalog or an in-memory catalog exists. In that
        // case the load runs in the background without a spinner or status text.
        DistributorInfo cached =
                cacheStore != null
                        && cacheKey != null
                                ? cacheStore.readCache(cacheKey,
                                        "voice.catalog.v1")
                                : null;
        boolean hasContent =
                cached != null
                        || catalog != null;
        // Example: with requestId at 3 this load takes 4; an activateSlot call made afterwards
        // takes 5.
        int id = ++requestId;
        // Set before the task is submitted, so any refresh or loadSlots call made while it is
        // pending returns at the guard.
        catalogLoading = true;
        if (!hasContent) {
            setLoading(true);
            setStatus(getString(2131888228),
                    false);
        }
        String token =
                (String) authState.method;
        // The session is read on the calling thread and handed to the task along with the token.
        TaskRunnable session =
                ErrorCodes.currentSession();
        // The executor reference is copied, so the task gets the executor it was submitted to even
        // if the field is later nulled.
        ExecutorService worker = executor;
        worker.execute(new ActionRunnable(this, token, session,
                worker, id, hasContent));
    }

    public final void applyCatalog(
            ChannelSessionData authResult,
            DecodedSlotsPayload refreshResult) {
        catalog = authResult;
        // The per-voice slot summary is rebuilt only when a slot list is supplied; otherwise the
        // previous slotSummary stays.
        if (refreshResult != null) {
            // Map each voice to the names of the slots using it.
            CandidateStatus current =
                    (CandidateStatus) refreshResult.current;
            String currentId =
                    current == null ? null : current.status;
            // hasMore starts true whenever a current slot exists, and becomes true if any slot is
            // active.
            boolean hasMore = current != null;
            LinkedHashMap slotsByVoice =
                    new LinkedHashMap<>();
            HashSet activeVoices = new HashSet<>();
            for (LiveSlot slot : (List<LiveSlot>) refreshResult.slots) {
                // A slot counts as active if it is live or its id equals the current slot's status
                // value.
                boolean active = slot.isLive
                        || slot.id.equals(currentId);
                hasMore |= active;
                // A LinkedHashSet keeps order and counts a voice once even when it is both the
                // primary and the secondary of the same slot.
                Set voiceIds = new LinkedHashSet<>();
                Credential primary = slot.primaryCredential;
                if (primary != null) {
                    String voiceId = primary.value.trim();
                    if (!voiceId.isEmpty()) {
                        voiceIds.add(voiceId);
                    }
                }
                // The secondary credential counts only for slots whose layout is "dual".
                if ("dual".equals(slot.layout)) {
                    Credential secondary = slot.secondaryCredential;
                    if (secondary != null) {
                        String voiceId = secondary.value.trim();
                        if (!voiceId.isEmpty()) {
                            voiceIds.add(voiceId);
                        }
                    }
                }
                // Example: live slot A with primary v1 and dual secondary v2, plus inactive slot B
                // with primary v1, gives slotsByVoice {v1: [A, B], v2: [A]} and activeVoices {v1,
                // v2}.
                for (String voiceId : (Set<String>) voiceIds) {
                    List slotNames = (List) slotsByVoice.get(voiceId);
                    if (slotNames == null) {
                        slotNames = new ArrayList<>();
                        slotsByVoice.put(voiceId, slotNames);
                    }
                    slotNames.add(slot.title);
                    if (active) {
                        activeVoices.add(voiceId);
                    }
                }
            }
            // Each voice's summary pairs an active flag with its list of slot titles; the map is
            // wrapped as unmodifiable before being stored.
            Map summaries = new LinkedHashMap<>();
            for (Map.Entry entry : (Set<Map.Entry>) slotsByVoice.entrySet()) {
                summaries.put((String) entry.getKey(),
                        new ResultList(activeVoices.contains(entry.getKey()),
                                (List) entry.getValue()));
            }
            slotSummary = new TagMatcher(
                    Collections.unmodifiableMap(summaries), hasMore);
        }
        // All four collections are cleared before refilling, so items gone from the new catalog do
        // not linger.
        voiceItems.clear();
        syntheticItems.clear();
        titles.clear();
        activeStates.clear();
        LinkedHashMap pastSessionTitles =
                new LinkedHashMap<>();
        // Live sessions supply display names and statuses keyed by session id; catalog items look
        // them up through their voiceProfileId.
        for (VoiceAlias pastSession : (List<VoiceAlias>) authResult.liveSessions) {
            pastSessionTitles.put(
                    pastSession.id,
                    pastSession.displayName);
            activeStates.put(
                    pastSession.id,
                    pastSession.status);
        }
        for (CloneVoice item : (List<CloneVoice>) authResult.pastSessions) {
            String baseTitle =
                    item.isClone()
                            ? getString(2131888260)
                            : getString(2131888259);
            String pastSessionTitle =
                    (String) pastSessionTitles
                            .get(item
                                    .voiceProfileId);
            // A session display name, trimmed, wins over the generic base title; a null or blank
            // name falls back to the clone or synthetic string.
            String title =
                    pastSessionTitle == null
                                    || pastSessionTitle
                                            .trim()
                                            .isEmpty()
                            ? baseTitle
                            : pastSessionTitle
                                    .trim();
            // Example: version 3 of "Narrator" becomes "Narrator · v3"; version 1 or lower adds
            // nothing.
            if (item.version > 1) {
                title = title
                        + " \u00b7 v"
                        + item.version;
            }
            titles.put(item.id, title);
            // Items that are neither clones nor synthetic references get a title but appear in no
            // list.
            if (item.isClone()) {
                voiceItems.add(item);
            } else if ("synthetic_reference"
                    .equals(item.sourceType)) {
                syntheticItems.add(item);
            }
        }
        // Groups are built only after syntheticItems and titles are complete, because grouping
        // reads both.
        slotGroups = ActivityHelper
                .groupByCategory(syntheticItems,
                        titles);
        renderItems();
    }

    public final void activateSlot(
            TrialListenContext listenContext) {
        if (listenContext == null
                || executor == null
                || loading
                || syncClient == null) {
            return;
        }
        if (!listenContext.matches(merchantId,
                accountInfo.getUsername(),
                accountInfo.getMerchant())) {
            setStatus(getString(2131888245), true);
            return;
        } else {
            syncClient.releaseResources();
            int id = ++requestId;
            setLoading(true);
            setStatus(getString(2131888248), false);
            if (accountInfo.getToken().isEmpty()) {
                setLoading(false);
                setStatus(getString(2131888245), true);
                return;
            }
            DraftRecoveryStore player = syncClient;
            executor.execute(new TaskRunnable2(this, player,
                    listenContext, id, 24));
            return;
        }
    }

    public final void renderItems() {
        if (rootView == null) {
            return;
        }
        // The action button's second argument comes from slotSummary.hasMore; it is enabled only
        // when not loading, manageable and ready.
        LiveHelpers.updateActionButton(rootView,
                slotSummary.hasMore,
                !loading
                        && canManage
                        && isReady());
        if (slotsContainer != null) {
            slotsContainer.removeAllViews();
            // 8 and 0 are View.GONE and View.VISIBLE; the section is hidden when there are no
            // clone voices.
            slotsContainer.setVisibility(voiceItems
                    .isEmpty() ? 8 : 0);
            for (int i = 0; i < voiceItems
                    .size(); i++) {
                CloneVoice item =
                        (CloneVoice) voiceItems
                                .get(i);
                View row = LayoutInflater
                        .from(slotsContainer
                                .getContext())
                        .inflate(2131558535,
                                slotsContainer,
                                false);
                String id = item.id;
                String title =
                        (String) titles
                                .get(id);
                // Falls back to the raw id when no title was recorded.
                if (title == null) {
                    title = id;
                }
                ResultList itemState =
                        slotSummary
                                .find(id);
                Context ctx = requireContext();
                // Parsed in the device's time zone; a null parse result leaves createdText empty.
                ZonedDateTime createdAt =
                        TimeParsing.parseZonedDateTime(item.createdAt,
                                ZoneId.systemDefault());
                String subtitle = "";
                String createdText =
                        createdAt == null
                                ? ""
                                : TimeParsing.slashMonthDayFormatter.format(createdAt);
                boolean active = "active"
                        .equals(activeStates
                                .get(item
                                        .voiceProfileId));
                // Subtitle priority: date plus active, then date alone, then active alone. A
                // non-empty slot list replaces all of these with a summary of slot names.
                if (!createdText.isEmpty() && active) {
                    subtitle = getString(2131888263, createdText);
                } else if (!createdText.isEmpty()) {
                    subtitle = getString(2131888264, createdText);
                } else if (active) {
                    subtitle = getString(2131888276);
                }
                if (!itemState.items
                        .isEmpty()) {
                    subtitle =
                            ctx.getString(2131887480,
                                    TagMatcher
                                            .summarize(ctx,
                                                    itemState.items));
                }
                // Every row after the first gets a separator.
                boolean showSeparator = i > 0;
                ((TextView) row.findViewById(2131363948))
                        .setText(title);
                TextView subtitleView =
                        (TextView) row
                                .findViewById(2131363950);
                subtitleView.setText(subtitle);
                subtitleView
                        .setVisibility(subtitle != null && subtitle.length() != 0
                                ? 0
                                : 8);
                LiveHelpers.applyRowStyle(
                        2131231059, 0, row,
                        showSeparator);
                TrialListenContext listenContext;
                if (isReady()) {
                    try {
                        // create may throw IllegalArgumentException. A null context then disables
                        // the play button, and activateSlot ignores it.
                        listenContext = TrialListenContext
                                .create(merchantId,
                                        accountInfo.getUsername(),
                                        (String) authState.method,
                                        id);
                    } catch (IllegalArgumentException e) {
                        listenContext = null;
                    }
                } else {
                    listenContext = null;
                }
                View play =
                        row.findViewById(2131363949);
                play.setEnabled(!loading
                        && canManage
                        && listenContext
                                != null);
                // Clone rows pass 1 to ViewOnClickHandler3, while synthetic rows in renderGroups
                // pass 0.
                play.setOnClickListener(new ViewOnClickHandler3(
                        this, listenContext, 1));
                View editButton =
                        row.findViewById(2131363946);
                // Editing is also disabled while slotBusy is set, independently of listenContext.
                editButton.setEnabled(!loading
                        && !slotBusy
                        && canManage);
                editButton
                        .setOnClickListener(new ClickHandler(
                                this, item, title, 10));
                slotsContainer.addView(row);
            }
        }
        // Every renderItems call also rebuilds the groups section.
        renderGroups();
    }

    public final void renderGroups() {
        if (tabsContainer == null
                || emptyText == null
                || itemsContainer == null) {
            return;
        }
        int syntheticCount =
                syntheticItems.size();
        // The text shows the synthetic item count, or a separate string when there are none.
        emptyText.setText(syntheticCount == 0
                ? getString(2131888307)
                : getString(2131888308,
                        syntheticCount));
        boolean hasGroups =
                !slotGroups.isEmpty();
        tabsDivider.setVisibility(hasGroups
                ? 0
                : 8);
        itemsContainer
                .setVisibility(hasGroups ? 0 : 8);
        itemsDivider
                .setVisibility(hasGroups ? 0 : 8);
        tabsContainer.removeAllViews();
        itemsContainer.removeAllViews();
        // With no groups, both containers are already cleared and hidden, so nothing else is
        // drawn.
        if (!hasGroups) {
            return;
        } else {
            // Keep the previously selected group, else fall back to the first.
            NamedItems selectedGroup =
                    (NamedItems) slotGroups
                            .get(0);
            for (NamedItems candidate : (List<NamedItems>) slotGroups) {
                if (candidate.name.equals(
                        selectedGroupId)) {
                    selectedGroup = candidate;
                    break;
                }
            }
            // Saving the resolved name means a vanished group is silently replaced by the first
            // group on later renders.
            selectedGroupId =
                    selectedGroup.name;
            for (int i = 0; i < slotGroups
                    .size(); i++) {
                NamedItems group =
                        (NamedItems) slotGroups
                                .get(i);
                TextView tab = (TextView) LayoutInflater
                        .from(tabsContainer
                                .getContext())
                        .inflate(2131558533,
                                tabsContainer,
                                false);
                // Every tab except the first gets a start margin from a dimension resource.
                if (i != 0) {
                    ((LinearLayout.LayoutParams) tab.getLayoutParams())
                            .setMarginStart(tabsContainer.getResources()
                                    .getDimensionPixelSize(2131165918));
                }
                // Each tab label combines the category's label resource with the number of items
                // in that group.
                String label = getString(2131888306,
                        getString(ActivityHelper
                                .categoryLabelRes(group.name)),
                        group.items.size());
                // Identity comparison is enough because selectedGroup was taken from the same
                // slotGroups list.
                boolean selected = group == selectedGroup;
                tab.setText(label);
                tab.setSelected(selected);
                tab.setTypeface(selected
                        ? Typeface.DEFAULT_BOLD
                        : TabStyles.mediumTypeface);
                tab.setOnClickListener(new ActionClickListener4(
                        this, 28, group));
                tabsContainer.addView(tab);
            }
            // Only the selected group's items are drawn as rows.
            List items =
                    selectedGroup.items;
            for (int i = 0; i < items
                    .size(); i++) {
                CloneVoice item =
                        (CloneVoice) items
                                .get(i);
                View row = LayoutInflater
                        .from(itemsContainer
                                .getContext())
                        .inflate(2131558537,
                                itemsContainer,
                                false);
                String id = item.id;
                String title =
                        (String) titles
                                .get(id);
                if (title == null) {
                    title = id;
                }
                ResultList itemState =
                        slotSummary
                                .find(id);
                boolean showSeparator = i > 0;
                ((TextView) row.findViewById(2131364002))
                        .setText(title);
                TextView badge = (TextView) row
                        .findViewById(2131364004);
                Context ctx = row.getContext();
                // An active voice gets one badge style; a voice used only by inactive slots shows
                // its slot count (two slots gives 2); an unused voice has no badge.
                if (itemState.enabled) {
                    badge.setText(2131887486);
                    badge.setBackgroundResource(2131231062);
                    badge.setTextColor(ctx.getColor(2131100587));
                    badge.setVisibility(0);
                } else if (!itemState.items.isEmpty()) {
                    badge.setText(ctx.getString(2131887487,
                            itemState.items.size()));
                    badge.setBackgroundResource(2131231063);
                    badge.setTextColor(ctx.getColor(2131099845));
                    badge.setVisibility(0);
                } else {
                    badge.setVisibility(8);
                }
                LiveHelpers.applyRowStyle(
                        2131231060, 2131231061,
                        row, showSeparator);
                TrialListenContext listenContext;
                if (isReady()) {
                    try {
                        listenContext = TrialListenContext
                                .create(merchantId,
                                        accountInfo.getUsername(),
                                        (String) authState.method,
                                        id);
                    } catch (IllegalArgumentException e) {
                        listenContext = null;
                    }
                } else {
                    listenContext = null;
                }
                // The whole row is the click target, and it is disabled when no listen context
                // could be created.
                row.setEnabled(!loading
                        && canManage
                        && listenContext
                                != null);
                row.setOnClickListener(new ViewOnClickHandler3(
                        this, listenContext, 0));
                itemsContainer.addView(row);
            }
            return;
        }
    }

    public final boolean isReady() {
        // All four conditions must hold: merchant state present and ready, a non-empty stored
        // token and a non-empty backend URL.
        return authState != null
                && authState.isReady()
                && !accountInfo.getToken()
                        .isEmpty()
                && !merchantId.isEmpty();
    }

    /**
     * Re-renders after the change so button enabled states follow the new loading value.
     */
    public final void setLoading(boolean value) {
        loading = value;
        if (progressBar != null) {
            progressBar.setVisibility(
                    value ? 0 : 8);
        }
        if (rootView != null) {
            renderItems();
        }
    }

    public final void setStatus(String text,
            boolean error) {
        if (statusText == null) {
            return;
        }
        statusText.setText(text);
        // A null or empty text hides the status line; the colour resource depends on the error
        // flag.
        statusText.setVisibility(text == null
                || text.isEmpty()
                        ? 8
                        : 0);
        statusText.setTextColor(requireContext()
                .getColor(error ? 2131100564
                        : 2131100593));
    }

    public final void onSubmitVoice(CloneVoice item,
            String title) {
        // Guarded by slotBusy instead of loading, so a submission can start while a catalog load
        // is running.
        if (!isReady()
                || executor == null
                || slotBusy) {
            return;
        }
        slotBusy = true;
        int id = ++requestId;
        setLoading(true);
        setStatus(getString(2131888302), false);
        String token =
                (String) authState.method;
        // The voice profile id, not the item id, is passed to the task as the key.
        String aliasKey = item.voiceProfileId;
        executor.execute(new DispatchRunnable(this, token,
                aliasKey, item, title, id, 4));
    }

    public final void runOnUiThread(Runnable fn) {
        // A detached fragment has no host activity, so fn is dropped without running.
        Activity host = getActivity();
        if (host == null) {
            return;
        }
        host.runOnUiThread(new ActionRunnable4(
                this, 16, fn));
    }

    public final int handleError(Exception error,
            String displayName, Runnable retryTask) {
        Context ctx = getContext();
        // Without a context, or when isAdded() is false, this returns 4 without handling the error.
        if (ctx == null || !isAdded()) {
            return 4;
        }
        // Delegates to ErrorCodes.handleAuthFailure with the stored credentials, backend URL,
        // error, display name and retry task, and returns its result code.
        return ErrorCodes
                .handleAuthFailure(ctx,
                        accountInfo, merchantId,
                        error, displayName,
                        retryTask,
                        new FragmentTask(this, 0));
    }
}
