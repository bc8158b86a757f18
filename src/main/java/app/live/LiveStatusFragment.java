/*
 * Drives a live-streaming status screen. onViewCreated binds the views and builds the HTTP clients
 * and a single-thread executor, then fills the slots, voice and quota sections from
 * DraftRecoveryStore cache entries before the first draw. onResume registers the runtime receiver
 * and calls refresh, which re-reads the slots cache and then has refreshData queue one background
 * task per section, each tagged with a newly incremented per-section counter. renderUi is where
 * the screen is redrawn from the fields that the cache reads and tasks fill; it also posts the
 * live tick, reopen countdown and settlement recheck tasks on mainHandler and may start a probe.
 * onPause removes those posted tasks, and onDestroyView also bumps every counter, shuts the
 * executor down and nulls the views, so later renderUi calls return at the statusCard null check.
 */
package app.live;

import androidx.core.content.ContextCompat;
import android.os.Bundle;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtaza.ailive.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.RowCallback;
import okhttp3.OkHttpClient;
import app.dispatch.DispatchRunnable;
import app.util.EnumOrdinals;

public final class LiveStatusFragment extends Fragment implements Refreshable {
    public boolean quotaFailed;
    public boolean probeTimeoutScheduled;
    public boolean quotaNetworkError;
    public QuotaInfo quotaInfo;
    public boolean settlementRefreshScheduled;
    /**
     * Incremented before each stats task is queued, and again in onDestroyView; the task gets the
     * new value, so a task queued earlier never holds the latest number.
     */
    public int statsRequestSeq;
    /**
     * Set only when requestSettlement runs with follow true; while the current pending settlement
     * key equals it, renderUi does not schedule the 20-second settlement recheck.
     */
    public String settlementFollowKey;
    public boolean statsLoaded;
    public boolean statsFailed;
    public boolean reopenCountdownScheduled;
    public boolean statsNetworkError;
    /**
     * Shown through formatDuration in the stats line when positive; zero or less selects the
     * alternate text.
     */
    public long statsDuration;
    public boolean liveTickScheduled;
    /**
     * Epoch milliseconds passed to Instant.ofEpochMilli; renderUi shows the relative "updated"
     * stats line only when it is above zero.
     */
    public long statsUpdatedAt;
    public boolean isLive;
    public int platformRequestSeq;
    /**
     * Last settlement result. It is cleared on an account change, and renderUi uses it only when
     * the state is not 1 or when settlementResultKey matches the key of the pending settlement.
     */
    public RequestResult settlementState;
    /**
     * Compared in renderUi with the key built from readPendingSettlement; on a mismatch in state 1
     * the stored result is not shown.
     */
    public String settlementResultKey;
    /**
     * Key of the latest settlement request. renderUi asks again only when the pending key differs
     * from it, so redraws do not queue the same request repeatedly.
     */
    public String settlementRequestKey;
    /**
     * Incremented before each ChannelSyncTask is built and in onDestroyView; the task receives the
     * new value.
     */
    public int settlementRequestSeq;
    /**
     * Reset to false in onResume, and set when a probe is submitted, so renderUi submits at most
     * one probe per resume.
     */
    public boolean probeAttempted;
    /**
     * Set when a probe is submitted; while it is true renderUi submits no other probe and the
     * flagged status card is not clickable.
     */
    public boolean probeRunning;
    /**
     * When true in state 10, renderUi overwrites the status card with its fixed flagged layout; it
     * is cleared when a probe starts and whenever the state says no probe is needed.
     */
    public boolean probeFlagged;
    public boolean probeFinished;
    /** The settlement of an ended session is fetched at most once per fragment. */
    public boolean noticeShown;
    /**
     * Cleared on an account change, which allows renderUi to start one more connectivity check
     * after later network errors.
     */
    public boolean connectivityChecked;
    /**
     * Set just before the ConfigTask is queued; together with connectivityChecked it keeps
     * renderUi from queuing a second check while one is pending.
     */
    public boolean connectivityCheckRunning;
    public View loadingView;
    public CommercialCredentialStore storage;
    public View statusCard;
    /**
     * Current merchant; its method field is read as the merchant id string. It is replaced on
     * every refresh by resetIfAccountChanged.
     */
    public RequestBuilder account;
    public TextView statusActionText;
    /**
     * Taken from HttpClientFactory.defaultClient in onViewCreated and shared by the four API
     * clients built next to it.
     */
    public OkHttpClient cookieStore;
    public View streamHintCard;
    public ApiClient3 roomParser;
    public View streamHintBackground;
    public VoiceProfileClient profileCache;
    public TextView streamHintTitle;
    public LiveSessionApi ruleStore;
    public TextView streamHintAction;
    public MerchantQuotaClient noticeStore;
    public TextView streamHintSecondaryAction;
    public RuntimeStore runtimeStore;
    public View noticeCard;
    /**
     * Single-thread executor, so queued tasks run one at a time in submission order; after
     * onDestroyView shuts it down, the isShutdown checks make refreshData and requestSettlement
     * queue nothing.
     */
    public ExecutorService executor;
    public TextView noticeText;
    public TextView noticeAction;
    public DraftRecoveryStore cacheStore;
    public View errorBanner;
    /**
     * Cache key built from userId, username and merchant id; resetIfAccountChanged rebuilds it
     * when the merchant id changes, so cache entries are read and evicted per account.
     */
    public MessageText cacheKey;
    public TextView errorBannerText;
    /**
     * Incremented in requestSlotRefresh and onDestroyView; the slot task receives the new value.
     */
    public int slotsRequestSeq;
    public TextView errorBannerAction;
    public boolean slotsLoaded;
    public View contentPanel;
    public boolean slotsFailed;
    public View voiceChip;
    public boolean slotsNetworkError;
    public View voiceChipIcon;
    public TextView voiceChipText;
    /**
     * Raw JSON of the last slot list that parsed; it is assigned only after ApiClient3.parseSlots
     * succeeds.
     */
    public String slotsJson;
    public TextView syntheticVoiceText;
    /**
     * Slot taken from the parsed payload. Its label, or the list slot whose id equals its status,
     * gives the slot name shown on the status card.
     */
    public CandidateStatus currentSlot;
    public TextView statsText;
    public int voiceRequestSeq;
    /**
     * Result of ActivityHelper.isScriptEnabled for userId; it is set in onViewCreated and passed
     * to applyLayoutMode.
     */
    public boolean userFeatureEnabled;
    public boolean voiceLoaded;
    public View roomCountCard;
    public boolean voiceFailed;
    public TextView roomCountText;
    public boolean voiceNetworkError;
    public View settlementCard;
    /**
     * Number of catalog entries whose sourceType is synthetic_reference; renderUi shows its count
     * line only when this is above zero and the voice section has loaded.
     */
    public int syntheticVoiceCount;
    public String lastMessage;
    public int quotaRequestSeq;
    public boolean receiverRegistered;
    public boolean quotaLoaded;
    /**
     * availableSeconds from the parsed quota, or 0 when the parsed balance is null.
     */
    public long quotaBalance;
    /**
     * Despite its name this holds the normalized backend URL from onViewCreated. The empty default
     * makes hasAccountContext false before that runs, so no network task is queued.
     */
    public String userId = "";
    /**
     * Immutable empty list until a slot payload parses; each parse replaces it with a new
     * ArrayList copy of the payload's slots.
     */
    public List slots = Collections.EMPTY_LIST;
    /**
     * Count 0 with a null label, the same value applyVoiceCatalog builds for a null catalog; a
     * count of 0 makes the voice chip show its empty text.
     */
    public IntTextPair voiceSummary = new IntTextPair(0, 2, null);
    /**
     * -1 means unknown: renderUi shows the fallback text for any negative value, and
     * resetIfAccountChanged sets it back to -1.
     */
    public int roomCount = -1;
    public Platform platform = Platform.DOUYIN;
    public StatusInfo2 settlementDisplay = StatusInfo2.EMPTY;
    /**
     * Registered in onResume and unregistered in onPause; receiverRegistered tracks this so
     * neither call is made twice.
     */
    public final ActionReceiver runtimeReceiver = new ActionReceiver(1, this);
    /**
     * Bound to the main looper, so the four posted ControllerTasks run on the UI thread where the
     * views can be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The four tasks are told apart by their index 0 to 3. Each is paired with a Scheduled flag
     * that is set when it is posted and cleared when it is removed, so renderUi never posts the
     * same task twice.
     */
    public final ControllerTask probeTimeoutTask = new ControllerTask(this, 0);
    public final ControllerTask settlementRefreshTask = new ControllerTask(this, 1);
    public final ControllerTask reopenCountdownTask = new ControllerTask(this, 2);
    public final ControllerTask liveTickTask = new ControllerTask(this, 3);

    /**
     * Maps a disconnect reason to a string resource id after trimming, so " device_lost " matches
     * like "device_lost". A null reason becomes "" and, like "finish_timeout" and any unknown
     * text, falls to the default resource.
     */
    public static int statusReasonRes(String disconnectReason) {
        String reason;
        if (disconnectReason == null) {
            reason = "";
        } else {
            reason = disconnectReason.trim();
        }
        switch (reason) {
            case "played_out":
            case "drained":
                return 2131888135;
            case "immediate":
                return 2131888136;
            case "platform_stopped":
                return 2131888138;
            case "device_silent":
            case "device_lost":
                return 2131888134;
            case "balance_exhausted_timeout":
            case "balance_exhausted":
                return 2131888133;
            case "backend_stopped":
            case "backend_restarted":
                return 2131888137;
            case "finish_timeout":
            default:
                return 2131888139;
        }
    }

    /**
     * Compares YEAR and DAY_OF_YEAR as each Calendar reads them; the settlement card uses it for
     * its today and yesterday labels.
     */
    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public final void onDestroyView() {
        // Removes the four posted tasks first, so none of them fires after the views are nulled
        // below.
        cancelProbeTimeout();
        reopenCountdownScheduled = false;
        ControllerTask countdown = reopenCountdownTask;
        Handler handler = this.mainHandler;
        handler.removeCallbacks(countdown);
        liveTickScheduled = false;
        handler.removeCallbacks(liveTickTask);
        settlementRefreshScheduled = false;
        handler.removeCallbacks(settlementRefreshTask);
        // Bumping every request counter means no task still on the executor carries the current
        // number for its section.
        slotsRequestSeq++;
        voiceRequestSeq++;
        quotaRequestSeq++;
        statsRequestSeq++;
        settlementRequestSeq++;
        platformRequestSeq++;
        ActivityHelper.shutdownClient(cookieStore);
        ExecutorService executor = this.executor;
        if (executor != null) {
            // shutdownNow interrupts the running task and drops queued ones; the later isShutdown
            // checks in refreshData and requestSettlement then skip queuing.
            executor.shutdownNow();
        }
        // Views are released here; renderUi and updateLiveTimer test statusCard for null before
        // drawing, so a late call does nothing.
        loadingView = null;
        statusCard = null;
        statusActionText = null;
        streamHintCard = null;
        streamHintBackground = null;
        streamHintTitle = null;
        streamHintAction = null;
        streamHintSecondaryAction = null;
        noticeCard = null;
        noticeText = null;
        noticeAction = null;
        errorBanner = null;
        errorBannerText = null;
        errorBannerAction = null;
        contentPanel = null;
        voiceChip = null;
        voiceChipIcon = null;
        voiceChipText = null;
        syntheticVoiceText = null;
        statsText = null;
        roomCountCard = null;
        roomCountText = null;
        settlementCard = null;
        // Cache store and key are dropped with the views, so the cache read in refresh is skipped
        // when either is null.
        cacheStore = null;
        cacheKey = null;
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        // Cancels the same posted tasks as onDestroyView but leaves the counters alone, so tasks
        // that are still running keep their current numbers.
        cancelProbeTimeout();
        reopenCountdownScheduled = false;
        ControllerTask countdown = reopenCountdownTask;
        Handler handler = this.mainHandler;
        handler.removeCallbacks(countdown);
        liveTickScheduled = false;
        handler.removeCallbacks(liveTickTask);
        settlementRefreshScheduled = false;
        handler.removeCallbacks(settlementRefreshTask);
        // Unregisters only if onResume registered the receiver, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        if (receiverRegistered) {
            requireContext().unregisterReceiver(runtimeReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            Context context = requireContext();
            IntentFilter filter = new IntentFilter("com.obtaza.ailive.RUNTIME_UPDATED");
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
            ContextCompat.registerReceiver(context, runtimeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        // Clearing the flag allows renderUi to submit one new probe after each resume.
        probeAttempted = false;
        // Draws from the fields already held before refresh starts any loading; refresh runs only
        // while the fragment is not hidden.
        renderUi();
        if (!isHidden()) {
            refresh();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The error banner is the view passed here with the toolbar group, and renderUi re-applies
        // the insets whenever the banner's visibility changes.
        InsetsUtils.bindToolbarInset((ViewGroup) view.findViewById(2131362865), view.findViewById(2131362860));
        // requireActivity is cast to MainActivity, so this fragment must be hosted by that
        // activity.
        this.userId = LiveHelpers.normalizeBaseUrl(((MainActivity) requireActivity()).resolveBackendUrl());
        storage = new CommercialCredentialStore(requireContext());
        runtimeStore = new RuntimeStore(requireContext());
        // One OkHttpClient is shared by the four API clients built below; onDestroyView passes
        // this same client to ActivityHelper.shutdownClient.
        cookieStore = HttpClientFactory.defaultClient;
        roomParser = new ApiClient3(cookieStore);
        profileCache = new VoiceProfileClient(cookieStore);
        ruleStore = new LiveSessionApi(cookieStore);
        noticeStore = new MerchantQuotaClient(cookieStore);
        // A single thread makes the tasks queued by refreshData run one after another in
        // submission order.
        executor = Executors.newSingleThreadExecutor();
        this.cacheStore = DraftRecoveryStore.getInstance(requireContext());
        // account is set here from storage.getMerchant(), and its method field gives the merchant
        // id used in the cache key.
        String merchantId = (String) (account = storage.getMerchant()).method;
        String userId = this.userId;
        String username = storage.getUsername();
        this.cacheKey = new MessageText(userId, username, merchantId);
        loadingView = view.findViewById(2131362919);
        errorBanner = view.findViewById(2131362860);
        errorBannerText = (TextView) view.findViewById(2131362863);
        errorBannerAction = (TextView) view.findViewById(2131362862);
        statusCard = view.findViewById(2131362814);
        statusActionText = (TextView) view.findViewById(2131362813);
        this.streamHintCard = view.findViewById(2131362851);
        streamHintBackground = view.findViewById(2131362854);
        streamHintTitle = (TextView) view.findViewById(2131362853);
        streamHintAction = (TextView) view.findViewById(2131362852);
        this.streamHintSecondaryAction = (TextView) view.findViewById(2131362855);
        noticeCard = view.findViewById(2131362784);
        noticeText = (TextView) view.findViewById(2131362786);
        noticeAction = (TextView) view.findViewById(2131362783);
        contentPanel = view.findViewById(2131362921);
        voiceChip = view.findViewById(2131362792);
        voiceChipIcon = view.findViewById(2131362793);
        voiceChipText = (TextView) view.findViewById(2131362794);
        syntheticVoiceText = (TextView) view.findViewById(2131362848);
        statsText = (TextView) view.findViewById(2131362801);
        roomCountCard = view.findViewById(2131362810);
        roomCountText = (TextView) view.findViewById(2131362823);
        settlementCard = view.findViewById(2131362833);
        TextView settlementTitleView = (TextView) view.findViewById(2131362836);
        TextView settlementReasonView = (TextView) view.findViewById(2131362846);
        TextView settlementPrimaryView = (TextView) view.findViewById(2131362840);
        TextView settlementSecondaryView = (TextView) view.findViewById(2131362831);
        TextView settlementDetailView = (TextView) view.findViewById(2131362843);
        TextView settlementNoteView = (TextView) view.findViewById(2131362832);
        // 0 is View.VISIBLE.
        roomCountCard.setVisibility(0);
        // Each listener gets this fragment and its own index, 0 to 13, and the index tells the
        // listeners apart.
        statusActionText.setOnClickListener(new ActionClickListener2(this, 12));
        statusCard.setOnClickListener(new ActionClickListener2(this, 3));
        noticeAction.setOnClickListener(new ActionClickListener2(this, 4));
        errorBannerAction.setOnClickListener(new ActionClickListener2(this, 5));
        streamHintAction.setOnClickListener(new ActionClickListener2(this, 6));
        this.streamHintSecondaryAction.setOnClickListener(new ActionClickListener2(this, 7));
        view.findViewById(2131362796).setOnClickListener(new ActionClickListener2(this, 8));
        view.findViewById(2131362858).setOnClickListener(new ActionClickListener2(this, 9));
        view.findViewById(2131362849).setOnClickListener(new ActionClickListener2(this, 10));
        view.findViewById(2131362799).setOnClickListener(new ActionClickListener2(this, 11));
        view.findViewById(2131362789).setOnClickListener(new ActionClickListener2(this, 13));
        roomCountCard.setOnClickListener(new ActionClickListener2(this, 0));
        view.findViewById(2131362827).setOnClickListener(new ActionClickListener2(this, 1));
        settlementCard.setOnClickListener(new ActionClickListener2(this, 2));
        // The flag is stored for later use and passed on to set the layout mode of the whole view.
        LiveHelpers.applyLayoutMode(view, userFeatureEnabled = ActivityHelper.isScriptEnabled(requireContext(), this.userId));
        DraftRecoveryStore store = this.cacheStore;
        DistributorInfo quotaEntry = null;
        MessageText key;
        DistributorInfo slotsEntry;
        // A cache entry is read only when both the store and the key exist; otherwise the section
        // stays unloaded and the loading view shows.
        if (store != null && (key = this.cacheKey) != null) {
            slotsEntry = store.readCache(key, "live-slots.list.v1");
        } else {
            slotsEntry = null;
        }
        if (slotsEntry != null) {
            try {
                String json = slotsEntry.key;
                // Parsing comes before any field is assigned, so a JSONException leaves the slot
                // fields untouched and evicts the entry, and that entry is not parsed again.
                DecodedSlotsPayload payload = ApiClient3.parseSlots(json);
                slotsJson = json;
                slots = new ArrayList<>((List) payload.slots);
                currentSlot = (CandidateStatus) payload.current;
                slotsLoaded = true;
            } catch (JSONException e) {
                this.cacheStore.evictEntry(this.cacheKey, "live-slots.list.v1");
            }
        }
        DraftRecoveryStore voiceStore = this.cacheStore;
        MessageText voiceKey;
        DistributorInfo voiceEntry;
        if (voiceStore != null && (voiceKey = this.cacheKey) != null) {
            voiceEntry = voiceStore.readCache(voiceKey, "voice.catalog.v1");
        } else {
            voiceEntry = null;
        }
        PlaybackAttemptLedger catalogPayload;
        if (voiceEntry != null) {
            try {
                // Any exception while parsing the cached catalog evicts the entry and leaves the
                // voice section unloaded.
                catalogPayload = LiveHelpers.parseVoiceCatalog(voiceEntry.key);
            } catch (Exception e) {
                this.cacheStore.evictEntry(this.cacheKey, "voice.catalog.v1");
                catalogPayload = null;
            }
        } else {
            catalogPayload = null;
        }
        if (catalogPayload != null) {
            // applyVoiceCatalog also sets voiceLoaded, so a cached catalog is enough to show the
            // voice chip.
            applyVoiceCatalog((ChannelSessionData) catalogPayload.period);
        }
        DraftRecoveryStore quotaStore = this.cacheStore;
        if (quotaStore != null) {
            MessageText quotaKey = this.cacheKey;
            if (quotaKey != null) {
                quotaEntry = quotaStore.readCache(quotaKey, "profile.quota.v1");
            }
        }
        if (quotaEntry != null) {
            try {
                String json = quotaEntry.key;
                // A parse failure of any kind evicts the quota entry; otherwise quotaLoaded is
                // set, and that alone also ends the loading state in renderUi.
                FileCacheEntry parsed = MerchantQuotaClient.parseQuota(new JSONObject(json));
                CacheStore balance = (CacheStore) parsed.target;
                quotaBalance = balance == null ? 0L : balance.availableSeconds;
                quotaInfo = QuotaInfo.from(parsed);
                quotaLoaded = true;
            } catch (Exception e) {
                this.cacheStore.evictEntry(this.cacheKey, "profile.quota.v1");
            }
        }
        // Draws the cached sections, or the loading view when neither slots nor quota loaded.
        renderUi();
    }

    /**
     * Builds voiceSummary and syntheticVoiceCount and sets voiceLoaded, even when the catalog is
     * null. Clone ids are counted once each, because they are HashMap keys. The latest clone is
     * picked by String.compareTo on createdAt, with null read as "". For example, "9" beats "10"
     * because the comparison is by characters, not by number.
     */
    public final void applyVoiceCatalog(ChannelSessionData catalog) {
        int syntheticCount = 0;
        // fallbackLabel is null throughout, so a missing or blank display name leaves the summary
        // label null, and renderUi then substitutes its own default label.
        String fallbackLabel = null;
        IntTextPair summary;
        if (catalog == null) {
            summary = new IntTextPair(0, 2, null);
        } else {
            // Maps alias id to display name; the latest clone's name is looked up here after the
            // scan.
            HashMap displayNames = new HashMap<>();
            for (VoiceAlias alias : (List<VoiceAlias>) catalog.liveSessions) {
                displayNames.put(alias.id, alias.displayName);
            }
            HashMap readyVoices = new HashMap<>();
            String latestId = null;
            String latestCreatedAt = "";
            for (CloneVoice voice : (List<CloneVoice>) catalog.pastSessions) {
                if (!voice.isClone()) {
                    continue;
                }
                String voiceId = voice.voiceProfileId;
                String createdAt = voice.createdAt;
                if (createdAt == null) {
                    createdAt = "";
                }
                readyVoices.put(voiceId, createdAt);
                // The first clone is always taken, whatever its createdAt. A later one replaces it
                // only with a strictly greater createdAt, so on a tie the earlier entry stays.
                if (latestId != null && createdAt.compareTo(latestCreatedAt) <= 0) {
                    continue;
                }
                latestCreatedAt = createdAt;
                latestId = voiceId;
            }
            String latestName;
            if (latestId == null) {
                latestName = null;
            } else {
                latestName = (String) displayNames.get(latestId);
            }
            // The count is the number of distinct clone ids; the label is the trimmed display name
            // when it is non-blank.
            summary = new IntTextPair(readyVoices.size(), 2,
                    latestName != null && !latestName.trim().isEmpty() ? latestName.trim() : fallbackLabel);
        }
        voiceSummary = summary;
        if (catalog != null) {
            // Counts every entry with sourceType synthetic_reference, clone or not.
            for (CloneVoice voice : (List<CloneVoice>) catalog.pastSessions) {
                if ("synthetic_reference".equals(voice.sourceType)) {
                    syntheticCount++;
                }
            }
        }
        syntheticVoiceCount = syntheticCount;
        voiceLoaded = true;
    }

    public final void cancelProbeTimeout() {
        probeTimeoutScheduled = false;
        mainHandler.removeCallbacks(probeTimeoutTask);
    }

    /**
     * Picks the platform from the stored live-session recovery when it belongs to the current
     * merchant, and otherwise from the per-merchant default in SharedPreferences. For example,
     * merchant " m1 " trims to "m1", which matches a stored room merchant "m1", so the room's
     * platform code wins.
     */
    public final Platform resolvePlatform() {
        RequestBuilder current = account;
        String trimmed = "";
        String merchantId;
        // The merchant id is used only when the account reports ready; otherwise "" is used, which
        // never matches a stored room.
        if (current != null && current.isReady()) {
            merchantId = (String) account.method;
        } else {
            merchantId = "";
        }
        RecoverySession room = LiveHelpers.loadLiveSessionRecovery(requireContext());
        String roomPlatform = null;
        String roomMerchantId = room == null ? null : room.merchantId;
        if (room != null) {
            roomPlatform = room.platform;
        }
        // The preference key is "platform_" plus the normalized merchant id, with "" as the
        // default code when nothing was saved.
        Platform userDefault = Platform.fromCode(requireContext().getApplicationContext()
                .getSharedPreferences("live_platform_defaults", 0)
                .getString("platform_" + PreferenceStore.normalize(merchantId), ""));
        if (merchantId != null) {
            trimmed = merchantId.trim();
        }
        // Only the current merchant id is trimmed; the room's merchantId is compared exactly as
        // stored.
        if (!trimmed.isEmpty() && trimmed.equals(roomMerchantId)) {
            return Platform.fromCode(roomPlatform);
        }
        return userDefault;
    }

    /**
     * Passes "" for the merchant id when the account is not ready and "" for the token when
     * storage is null; the returned code is the state that drives renderUi.
     */
    public final StartGate resolveState() {
        RuntimeStore runtimeStore = this.runtimeStore;
        String userId = this.userId;
        RequestBuilder current = account;
        String merchantId = current != null && current.isReady() ? (String) account.method : "";
        CommercialCredentialStore credentials = storage;
        return LiveHelpers.checkSessionRecovery(runtimeStore, userId, merchantId,
                credentials != null ? credentials.getToken() : "");
    }

    /**
     * Precondition checked before every network request: a ready account, a non-empty token and a
     * non-empty userId, which is the backend URL.
     */
    public final boolean hasAccountContext() {
        RequestBuilder current = account;
        if (current != null && current.isReady()) {
            CommercialCredentialStore credentials = storage;
            if (credentials != null && !credentials.getToken().isEmpty() && !userId.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the loaded section data into a StatusInput for a state code.
     */
    public final StatusInput buildStatusInput(int state) {
        boolean partial = isPartiallyLoaded();
        boolean showError = true;
        // The error flag is off only when nothing is partially loaded and slots either did not
        // fail or loaded anyway. For example, slotsFailed with slotsLoaded false turns it on even
        // when no other section loaded.
        if (!partial && (!slotsFailed || this.slotsLoaded)) {
            showError = false;
        }
        boolean slotsLoaded = this.slotsLoaded;
        List slots = this.slots;
        boolean quotaLoaded = this.quotaLoaded;
        long quotaBalance = this.quotaBalance;
        boolean hasContact = false;
        QuotaInfo info = quotaInfo;
        boolean otherSlotActive;
        // hasContact reflects whether a contact QR entry is cached for userId.
        if (ContactQrCache.findEntry(userId) != null) {
            otherSlotActive = false;
            hasContact = true;
        } else {
            otherSlotActive = false;
        }
        // otherSlotActive is true when a current slot exists but its id is not the host stored in
        // the runtime state.
        if (this.currentSlot != null && !isCurrentSlotSelected()) {
            otherSlotActive = true;
        }
        CandidateStatus current = this.currentSlot;
        String slotName;
        // The slot name comes from current.label, else from the slot in the list whose id equals
        // current.status, else null. With no current slot it is null.
        found: {
            notFound: {
                if (current != null) {
                    slotName = current.label;
                    if (slotName != null) {
                        break found;
                    }
                    Iterator iterator = this.slots.iterator();
                    LiveSlot slot;
                    do {
                        if (!iterator.hasNext()) {
                            break notFound;
                        }
                        slot = (LiveSlot) iterator.next();
                    } while (!slot.id.equals(current.status));
                    slotName = slot.title;
                    break found;
                }
            }
            slotName = null;
        }
        return new StatusInput(state, showError, slotsLoaded, slots, quotaLoaded, quotaBalance, info,
                hasContact, otherSlotActive, slotName);
    }

    /** The status card for a state, as renderUi shows it and the card's action reads it. */
    public final StatusCardModel buildDisplayModel(int state) {
        return StatusCardModels.build(buildStatusInput(state));
    }

    // True when at least one section failed while another one loaded.
    public final boolean isPartiallyLoaded() {
        // For example, slotsFailed with quotaLoaded gives true; if all four sections loaded or all
        // four failed it gives false.
        int hasFailure = !slotsFailed && !voiceFailed && !quotaFailed && !statsFailed ? 0 : 1;
        int hasSuccess = !slotsLoaded && !voiceLoaded && !quotaLoaded && !statsLoaded ? 0 : 1;
        return hasFailure != 0 && hasSuccess != 0;
    }

    @Override
    public final void refresh() {
        // Runs first so the cache key used below belongs to the merchant now stored.
        resetIfAccountChanged();
        if (getActivity() != null) {
            String userId = this.userId;
            if (userId != null && !userId.isEmpty()) {
                // The contact QR load needs an attached activity and a non-empty userId; its
                // callback gets this fragment.
                ContactQrCache.loadAsync(requireActivity(), this.userId, new RowCallback(4, this));
            }
        }
        DraftRecoveryStore store = this.cacheStore;
        MessageText key;
        DistributorInfo slotsEntry;
        if (store != null && (key = this.cacheKey) != null) {
            slotsEntry = store.readCache(key, "live-slots.list.v1");
        } else {
            slotsEntry = null;
        }
        // Same cache read as in onViewCreated, so cached slots show before the network results
        // arrive.
        if (slotsEntry != null) {
            try {
                String json = slotsEntry.key;
                DecodedSlotsPayload payload = ApiClient3.parseSlots(json);
                slotsJson = json;
                slots = new ArrayList<>((List) payload.slots);
                currentSlot = (CandidateStatus) payload.current;
                slotsLoaded = true;
            } catch (JSONException e) {
                this.cacheStore.evictEntry(this.cacheKey, "live-slots.list.v1");
            }
        }
        // statusCard is null after onDestroyView; refreshData still runs, and it stops at its own
        // executor check.
        if (statusCard != null) {
            renderUi();
        }
        refreshData();
    }

    /**
     * Queues one settlement fetch when the account context is complete and the executor and stores
     * are usable. follow also records the key in settlementFollowKey.
     */
    public final void requestSettlement(boolean follow) {
        if (hasAccountContext()) {
            ExecutorService executor = this.executor;
            if (executor != null && !executor.isShutdown() && ruleStore != null && runtimeStore != null) {
                int seq = ++settlementRequestSeq;
                // The request key comes from the pending settlement only in state 1; in any other
                // state it is the key for null.
                String key = LiveHelpers.settlementKey(resolveState().code != 1 ? null : readPendingSettlement());
                settlementRequestKey = key;
                if (follow) {
                    settlementFollowKey = key;
                }
                String userId = this.userId;
                String merchantId = (String) account.method;
                String token = storage.getToken();
                Context applicationContext = requireContext().getApplicationContext();
                // The task gets the application context rather than the fragment's own context, so
                // its context still works after the fragment is gone.
                this.executor.execute(new ChannelSyncTask(this, applicationContext, userId, merchantId, token,
                        seq, key, follow));
            }
        }
    }

    /**
     * Precondition: account, storage and executor must be set and the executor running, since none
     * is checked here; refreshData calls it only after hasAccountContext and the executor check.
     */
    public final void requestSlotRefresh() {
        int seq = ++slotsRequestSeq;
        String merchantId = (String) account.method;
        String token = storage.getToken();
        MessageText key = this.cacheKey;
        executor.execute(new app.live.DispatchRunnable(this, merchantId, token, auth.ErrorCodes.currentSession(), seq, key));
    }

    /**
     * True only when the current slot has an id and that id equals the non-empty host in the
     * runtime state.
     */
    public final boolean isCurrentSlotSelected() {
        CandidateStatus current = this.currentSlot;
        if (current != null) {
            String sessionId = current.id;
            if (sessionId != null) {
                RuntimeStore store = this.runtimeStore;
                if (store != null) {
                    String scopedHost = store.readRuntimeState().host;
                    if (!scopedHost.isEmpty() && scopedHost.equals(sessionId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When getActivity() returns null the runnable is dropped, not queued.
     */
    public final void runOnUi(Runnable runnable) {
        // runOnUiThread runs the wrapped runnable at once when called on the UI thread and posts
        // it otherwise.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new DispatchRunnable(this, 17, runnable));
    }

    /**
     * Builds the settlement of the stopped session from the runtime store, or returns null when
     * there is no store, the owner scope does not match this userId and merchant, or there is no
     * message.
     */
    public final LoadingController readPendingSettlement() {
        RuntimeStore store = this.runtimeStore;
        if (store != null) {
            SharedPreferences prefs = store.prefs;
            String message = "";
            String scope = prefs.getString("settlement_owner_scope", "");
            String userId = this.userId;
            RequestBuilder current = account;
            // A null account is matched with "" as the merchant id.
            if (ActivityHelper.matchesFingerprint(scope, userId, current == null ? "" : (String) current.method)) {
                ChannelConfig runtime = this.runtimeStore.readRuntimeState();
                SharedPreferences runtimePrefs = this.runtimeStore.prefs;
                // The interrupted case reads the raw runtime_state preference and returns stats
                // with -1 counts and the runtime token as the message.
                if ("stopped".equals(runtimePrefs.getString("runtime_state", "idle"))
                        && runtimePrefs.getBoolean("runtime_interrupted", false)) {
                    String runtimeMessage = runtime.token;
                    return new LoadingController(true, new UsageQuota(-1L, -1L, "", 0L, 0L, -1L), runtimeMessage);
                }
                String state = runtime.name;
                String note = runtime.note;
                // Otherwise a message exists only when the runtime state name is stopped, and it
                // is the note after its first line.
                if ("stopped".equals(state)) {
                    message = ActivityHelper.afterFirstLine(note);
                }
                if (!message.isEmpty()) {
                    // A non-empty message pairs with the settlement stats saved in the runtime
                    // store.
                    UsageQuota stats = this.runtimeStore.readSettlement();
                    return new LoadingController(false, stats, message);
                }
            }
        }
        return null;
    }

    /**
     * Takes effect only once onViewCreated has set storage and cookieStore. A null account
     * compares as "", so a merchant id of "" counts as unchanged.
     */
    public final void resetIfAccountChanged() {
        CommercialCredentialStore credentials = storage;
        if (credentials != null && cookieStore != null) {
            RequestBuilder merchant = credentials.getMerchant();
            String merchantId = (String) merchant.method;
            RequestBuilder current = account;
            if (merchantId.equals(current == null ? "" : (String) current.method)) {
                // Same merchant: the newer RequestBuilder is kept and no loaded data is dropped.
                account = merchant;
                return;
            }
            account = merchant;
            String userId = this.userId;
            String username = storage.getUsername();
            // A new cache key makes every later cache read and eviction use the new account's
            // entries.
            cacheKey = new MessageText(userId, username, merchantId);
            slotsNetworkError = false;
            voiceNetworkError = false;
            quotaNetworkError = false;
            statsNetworkError = false;
            // Clearing connectivityChecked allows one connectivity check for the new account.
            connectivityChecked = false;
            slotsLoaded = false;
            slots = Collections.EMPTY_LIST;
            slotsJson = null;
            currentSlot = null;
            voiceLoaded = false;
            statsLoaded = false;
            quotaLoaded = false;
            settlementState = null;
            // With the loaded flags cleared, renderUi shows the loading view until slots or quota
            // load or fail again.
            roomCount = -1;
        }
    }

    /**
     * Queues, in this order, the slots, voice, quota, stats, settlement, platform and dispatch
     * tasks; the single-thread executor runs them in that order. Each section gets a freshly
     * incremented counter.
     */
    public final void refreshData() {
        if (hasAccountContext()) {
            ExecutorService executor = this.executor;
            if (executor != null && !executor.isShutdown()) {
                requestSlotRefresh();
                int voiceSeq = ++voiceRequestSeq;
                String voiceMerchantId = (String) account.method;
                String voiceToken = storage.getToken();
                MessageText voiceKey = this.cacheKey;
                // The last argument selects the load: 1 here for voice, 0 below for quota.
                this.executor.execute(new BackgroundLoadTask(this, voiceMerchantId, voiceToken, voiceSeq, voiceKey, 1));
                int quotaSeq = ++quotaRequestSeq;
                String quotaMerchantId = (String) account.method;
                String quotaToken = storage.getToken();
                MessageText quotaKey = this.cacheKey;
                this.executor.execute(new BackgroundLoadTask(this, quotaMerchantId, quotaToken, quotaSeq, quotaKey, 0));
                int statsSeq = ++statsRequestSeq;
                String statsMerchantId = (String) account.method;
                String statsToken = storage.getToken();
                this.executor.execute(new TaskRunnable2(this, statsMerchantId, statsToken, statsSeq, 15));
                // Not a follow request, so settlementFollowKey is left as it is.
                requestSettlement(false);
                int platformSeq = ++platformRequestSeq;
                String platformMerchantId = (String) account.method;
                String platformToken = storage.getToken();
                String userId = this.userId;
                // The platform is resolved here on the calling thread, because it reads the
                // context and preferences, and the result is passed into the task.
                Platform resolvedPlatform = resolvePlatform();
                Context applicationContext = requireContext().getApplicationContext();
                this.executor.execute(new DeferredTask2(this, applicationContext, platformToken, userId,
                        platformMerchantId, resolvedPlatform, platformSeq));
                ExecutorService currentExecutor = this.executor;
                if (currentExecutor != null && !currentExecutor.isShutdown()) {
                    String currentUserId = this.userId;
                    if (currentUserId != null && !currentUserId.isEmpty() && this.cookieStore != null) {
                        String dispatchUserId = this.userId;
                        Context dispatchContext = requireContext().getApplicationContext();
                        OkHttpClient client = this.cookieStore;
                        // The dispatch task needs a non-empty userId and the shared client, and it
                        // gets the application context.
                        this.executor.execute(new DispatchTask2(this, dispatchContext, client, dispatchUserId, 9));
                    }
                }
            }
        }
    }

    /**
     * Rewrites the status card title with the elapsed live time, and the subtitle with the
     * remaining count when that is known.
     */
    public final void updateLiveTimer() {
        if (statusCard != null) {
            RuntimeStore store = this.runtimeStore;
            if (store != null) {
                SegmentInfo timer = store.readLiveSession();
                // elapsedRealtime counts from boot and ignores wall-clock changes, so timer.length
                // must be a value from the same clock.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long elapsedSeconds;
                if (!timer.version) {
                    elapsedSeconds = -1L;
                } else {
                    // Negative differences clamp to 0. For example, length 10000 and
                    // elapsedRealtime 75500 give 65500 / 1000 = 65 seconds.
                    elapsedSeconds = Math.max(0L, elapsedRealtime - timer.length) / 1000L;
                }
                // At 0 seconds, or with the timer flag off (-1), the card is left as renderUi drew
                // it.
                if (elapsedSeconds > 0L) {
                    // A negative remaining value gives a null subtitle; a positive one is cast to
                    // int for the format argument.
                    long remaining = this.runtimeStore.readLiveSession().active;
                    View card = statusCard;
                    Context context = requireContext();
                    CandidateStatus current = this.currentSlot;
                    String subtitle = null;
                    String slotName;
                    found: {
                        notFound: {
                            if (current != null) {
                                slotName = current.label;
                                if (slotName != null) {
                                    break found;
                                }
                                Iterator iterator = slots.iterator();
                                LiveSlot slot;
                                do {
                                    if (!iterator.hasNext()) {
                                        break notFound;
                                    }
                                    slot = (LiveSlot) iterator.next();
                                } while (!slot.id.equals(current.status));
                                slotName = slot.title;
                                break found;
                            }
                            // The room title is used only when isAdded() holds, the account is ready,
                            // the stored room belongs to this merchant and the title is non-empty.
                            if (isAdded()) {
                                RequestBuilder merchant = account;
                                if (merchant != null && merchant.isReady()) {
                                    RecoverySession room = LiveHelpers.loadLiveSessionRecovery(requireContext());
                                    if (room != null) {
                                        RecoveryOptions info = room.options;
                                        if (((String) account.method).equals(room.merchantId) && !info.slotTitle.isEmpty()) {
                                            slotName = info.slotTitle;
                                            break found;
                                        }
                                    }
                                }
                            }
                        }
                        slotName = null;
                    }
                    // The default title has only the duration; the slot-name title below is used
                    // when the name is non-blank.
                    String defaultTitle = context.getString(2131888140, LiveHelpers.formatDuration(context, elapsedSeconds));
                    ActivityHelper.setTitleAndSubtitle(card,
                            slotName != null && !slotName.trim().isEmpty()
                            ? context.getString(2131887342, slotName.trim(), LiveHelpers.formatDuration(context, elapsedSeconds))
                            : defaultTitle,
                            remaining >= 0L ? requireContext().getString(2131887343, Integer.valueOf((int) Math.max(0L, remaining))) : subtitle);
                }
            }
        }
    }

    /**
     * Redraws every section from the fields and also starts or stops the posted tasks, the
     * settlement request and the probe. It returns at once with no view or context.
     */
    public final void renderUi() {
        if (statusCard != null && getContext() != null) {
            int loading;
            // Loading means neither slots nor quota has loaded or failed; voice and stats do not
            // affect it.
            if (!slotsLoaded && !slotsFailed && !quotaLoaded && !quotaFailed) {
                loading = 1;
            } else {
                loading = 0;
            }
            // 0 is VISIBLE and 8 is GONE.
            loadingView.setVisibility(loading != 0 ? 0 : 8);
            int contentVisibility;
            if (loading != 0) {
                contentVisibility = 8;
            } else {
                contentVisibility = 0;
            }
            statusCard.setVisibility(contentVisibility);
            this.contentPanel.setVisibility(contentVisibility);
            if (loading != 0) {
                this.streamHintCard.setVisibility(8);
                noticeCard.setVisibility(8);
                this.settlementCard.setVisibility(8);
                this.errorBanner.setVisibility(8);
                // Returning here leaves the posted tasks and the probe as they were until data
                // arrives.
                return;
            }
            // The state code chosen here drives the card model, the timers, the notice, the hints,
            // the stats line and the settlement card below.
            StartGate liveState = resolveState();
            int state = liveState.code;
            StatusCardModel model = buildDisplayModel(state);
            View card = statusCard;
            StartGate probeState;
            if (card != null) {
                String extraText = model.extraText;
                int tone = model.tone;
                String detailText = model.detailText;
                int detailRes = model.detailRes;
                Context cardContext = card.getContext();
                TextView titleView = (TextView) card.findViewById(2131362820);
                TextView subtitleView = (TextView) card.findViewById(2131362822);
                TextView detailView = (TextView) card.findViewById(2131362815);
                TextView extraView = (TextView) card.findViewById(2131362817);
                TextView footnoteView = (TextView) card.findViewById(2131362818);
                probeState = liveState;
                View actionRow = card.findViewById(2131362819);
                TextView actionView = (TextView) card.findViewById(2131362813);
                ImageView iconView = (ImageView) card.findViewById(2131362816);
                ActivityHelper.applyStatusStyle(card, tone);
                titleView.setText(model.title);
                int titleIcon;
                if (model.showIcon) {
                    // The title icon is picked by the tone's ordinal, with ordinal 0 and any other
                    // value falling to the last resource.
                    int toneOrdinal = EnumOrdinals.ordinal(tone);
                    titleIcon = toneOrdinal != 1 ? toneOrdinal != 2 ? toneOrdinal != 3 ? 2131230980 : 2131230979 : 2131230981 : 2131230983;
                } else {
                    titleIcon = 0;
                }
                titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(titleIcon, 0, 0, 0);
                String subtitleOverride = model.subtitleOverride;
                if (subtitleOverride != null) {
                    subtitleView.setText(subtitleOverride);
                } else {
                    subtitleView.setText(model.subtitle);
                }
                // setTextSize with unit 0 (pixels) takes the dimension in pixels; subtitleSize
                // ordinal 2 selects the other dimension.
                subtitleView.setTextSize(0, cardContext.getResources()
                        .getDimension(EnumOrdinals.ordinal(model.subtitleSize) != 2 ? 2131166671 : 2131166675));
                // The detail line shows when there is text or a resource. Text wins, and detailArg
                // of 0 or more is passed as a format argument to the resource.
                if (detailRes == 0 && (detailText == null || detailText.isEmpty())) {
                    detailView.setVisibility(8);
                } else {
                    detailView.setVisibility(0);
                    if (detailText != null && !detailText.isEmpty()) {
                        detailView.setText(detailText);
                    } else {
                        int detailArg = model.detailArg;
                        if (detailArg >= 0) {
                            detailView.setText(cardContext.getString(detailRes, Integer.valueOf(detailArg)));
                        } else {
                            detailView.setText(detailRes);
                        }
                    }
                }
                if (extraText != null) {
                    extraView.setVisibility(0);
                    extraView.setText(extraText);
                } else {
                    int extraRes = model.extraRes;
                    if (extraRes == 0) {
                        extraView.setVisibility(8);
                    } else {
                        extraView.setVisibility(0);
                        extraView.setText(extraRes);
                    }
                }
                int footnoteRes = model.footnoteRes;
                if (footnoteRes == 0) {
                    footnoteView.setVisibility(8);
                } else {
                    footnoteView.setVisibility(0);
                    footnoteView.setText(footnoteRes);
                }
                // The action row shows only with a resource and actionMode other than 1; the text
                // is set under the same test.
                actionRow.setVisibility(model.actionRes != 0 && model.actionMode != 1 ? 0 : 8);
                int actionRes = model.actionRes;
                if (actionRes != 0 && model.actionMode != 1) {
                    actionView.setText(actionRes);
                }
                int iconOrdinal = EnumOrdinals.ordinal(model.iconKind);
                iconView.setImageResource(iconOrdinal != 1 ? iconOrdinal != 2 ? iconOrdinal != 3 ? 2131231213 : 2131231212 : 2131231211 : 2131231229);
                ActivityHelper.setDimmed(iconView, model.iconAnimated);
                ActivityHelper.applyIconSize(iconView, model.iconBlinking);
            } else {
                probeState = liveState;
            }
            boolean live;
            // States 3 and 4 count as live; live mode refreshes the timer text and keeps a
            // one-second tick posted.
            if (state != 3 && state != 4) {
                live = false;
            } else {
                live = true;
            }
            isLive = live;
            if (live) {
                updateLiveTimer();
                // The tick is posted only while resumed with a view, and the flag prevents a
                // second post while one is pending.
                if (!liveTickScheduled && getView() != null && isResumed()) {
                    liveTickScheduled = true;
                    mainHandler.postDelayed(liveTickTask, 1000L);
                }
            } else {
                liveTickScheduled = false;
                mainHandler.removeCallbacks(liveTickTask);
            }
            // In state 5 the card shows the reopen countdown. reopenAt is stoppedAt plus
            // delaySeconds times 1000, or 0 when either value is unusable.
            if (state == 5) {
                RuntimeStore store = this.runtimeStore;
                long reopenAt;
                if (store != null) {
                    SegmentInfo timer = store.readLiveSession();
                    long stoppedAt = timer.end;
                    if (stoppedAt > 0L) {
                        long delaySeconds = timer.start;
                        if (delaySeconds >= 0L) {
                            reopenAt = delaySeconds * 1000L + stoppedAt;
                        } else {
                            reopenAt = 0L;
                        }
                    } else {
                        reopenAt = 0L;
                    }
                } else {
                    reopenAt = 0L;
                }
                View countdownCard = statusCard;
                if (countdownCard != null && reopenAt > 0L) {
                    String countdownTitle = getString(2131887351);
                    Context context = requireContext();
                    // Minutes round up. For example, 61000 ms left gives (61000 + 59999) / 60000 =
                    // 2, 60000 ms gives 1, and 0 or less shows the ready text.
                    long remainingMs = reopenAt - System.currentTimeMillis();
                    ActivityHelper.setTitleAndSubtitle(countdownCard, countdownTitle,
                            remainingMs <= 0L ? context.getString(2131887353)
                            : context.getString(2131887352, Integer.valueOf((int) ((remainingMs + 59999L) / 60000L))));
                    if (!reopenCountdownScheduled && getView() != null && isResumed()) {
                        reopenCountdownScheduled = true;
                        // Re-posted each minute by the countdown task while resumed; when there is
                        // no reopen time, the task is removed.
                        mainHandler.postDelayed(reopenCountdownTask, 60000L);
                    }
                } else {
                    reopenCountdownScheduled = false;
                    mainHandler.removeCallbacks(reopenCountdownTask);
                }
            } else {
                reopenCountdownScheduled = false;
                mainHandler.removeCallbacks(reopenCountdownTask);
            }
            boolean suppressRuntimeMessage = model.suppressRuntimeMessage;
            String timeRange = null;
            if (!suppressRuntimeMessage) {
                View messageCard = statusCard;
                TextView detailView;
                if (messageCard == null) {
                    detailView = null;
                } else {
                    detailView = (TextView) messageCard.findViewById(2131362815);
                }
                RuntimeStore store = this.runtimeStore;
                ChannelConfig runtime;
                if (store == null) {
                    runtime = null;
                } else {
                    runtime = store.readRuntimeState();
                }
                // Only in state 1, a runtime token that begins with the fixed prefix is shown in
                // place of the model's detail text.
                if (detailView != null && runtime != null && state == 1) {
                    String runtimeMessage = runtime.token;
                    if (runtimeMessage != null && runtimeMessage.startsWith("\u5f00\u64ad\u6ca1\u6210\u529f")) {
                        detailView.setVisibility(0);
                        detailView.setText(runtimeMessage);
                    }
                }
            }
            if (noticeCard != null) {
                RuntimeStore store = this.runtimeStore;
                String notice;
                // The auto-reopen notice applies outside states 1 and 10, and only when the
                // runtime host equals the stored reopen session id.
                if (store != null && state != 1 && state != 10) {
                    ChannelConfig runtime = store.readRuntimeState();
                    RuntimeStore reopenStore = this.runtimeStore;
                    String sessionId = runtime.host;
                    SharedPreferences prefs = reopenStore.prefs;
                    String reopenSessionId = prefs.getString("runtime_auto_reopen_session_id", "");
                    if (sessionId != null && !sessionId.isEmpty() && sessionId.equals(reopenSessionId)) {
                        notice = prefs.getString("runtime_auto_reopen_notice", "");
                    } else {
                        notice = "";
                    }
                } else {
                    notice = "";
                }
                if (!notice.isEmpty()) {
                    noticeCard.setVisibility(0);
                    this.noticeText.setText(notice);
                    // The reopen notice hides the action; the low-quota notice below shows it only
                    // when a contact entry exists.
                    this.noticeAction.setVisibility(8);
                } else {
                    QuotaInfo info;
                    int showQuota;
                    // The low-quota notice needs state 1, a loaded quota and QuotaInfo.isLow.
                    if (state == 1 && quotaLoaded && (info = quotaInfo) != null && info.isLow()) {
                        showQuota = 1;
                    } else {
                        showQuota = 0;
                    }
                    noticeCard.setVisibility(showQuota != 0 ? 0 : 8);
                    if (showQuota != 0) {
                        TextView noticeText = this.noticeText;
                        View actionView = this.noticeAction;
                        QuotaInfo lowQuota = quotaInfo;
                        int hasContact = ContactQrCache.findEntry(userId) != null ? 1 : 0;
                        Context context = noticeText.getContext();
                        String balanceText = QuotaInfo.formatBalance(context, lowQuota.balance);
                        String expiryText = QuotaInfo.formatExpiry(lowQuota.expiresAt);
                        // The balance text is made bold inside the message, which also carries the
                        // expiry when formatExpiry returns one.
                        noticeText.setText(SpanHighlighter.boldSequences(expiryText == null ? context.getString(2131886148, balanceText)
                                : context.getString(2131886146, balanceText, expiryText), balanceText));
                        actionView.setVisibility(hasContact != 0 ? 0 : 8);
                    }
                }
            }
            // This fixed flagged layout overwrites everything the model wrote to the card in state
            // 10.
            if (state == 10 && probeFlagged) {
                View flaggedCard = statusCard;
                Context context = flaggedCard.getContext();
                ActivityHelper.applyStatusStyle(flaggedCard, 4);
                TextView titleView = (TextView) flaggedCard.findViewById(2131362820);
                titleView.setText(2131886919);
                ((TextView) flaggedCard.findViewById(2131362822)).setText(2131886920);
                TextView detailView = (TextView) flaggedCard.findViewById(2131362815);
                detailView.setVisibility(0);
                detailView.setText(2131886918);
                flaggedCard.findViewById(2131362817).setVisibility(8);
                flaggedCard.findViewById(2131362818).setVisibility(8);
                flaggedCard.findViewById(2131362819).setVisibility(8);
                ImageView iconView = (ImageView) flaggedCard.findViewById(2131362816);
                iconView.setImageResource(2131231213);
                ActivityHelper.setDimmed(iconView, false);
                ActivityHelper.applyIconSize(iconView, false);
                int toneOrdinal = EnumOrdinals.ordinal(4);
                titleView.setTextColor(context.getColor(toneOrdinal != 2 ? toneOrdinal != 3 ? 2131099801 : 2131099802 : 2131099803));
            }
            // The card is clickable only in the flagged state and while no probe is running.
            statusCard.setClickable(state == 10 && probeFlagged && !probeRunning);
            int streaming;
            if (state == 4) {
                streaming = 1;
            } else {
                streaming = 0;
            }
            // The hint card shows in states 2, 3 and 4; state 4 is the streaming case.
            if (streaming == 0 && (state != 3 && state != 2 ? 0 : 1) == 0) {
                this.streamHintCard.setVisibility(8);
            } else {
                View hintCard = this.streamHintCard;
                View hintBackground = streamHintBackground;
                TextView hintTitle = this.streamHintTitle;
                TextView hintAction = this.streamHintAction;
                View hintSecondaryAction = this.streamHintSecondaryAction;
                int hintMode = StreamHint.mode;
                if (hintCard != null) {
                    if (hintSecondaryAction != null) {
                        hintSecondaryAction.setVisibility(streaming != 0 ? 8 : 0);
                    }
                    hintCard.setVisibility(0);
                    int warning;
                    // Outside streaming, a hint mode other than 0 or 1 switches to the warning
                    // background and title, and mode 3 picks its own title.
                    if (hintMode != 0 && hintMode != 1 && streaming == 0) {
                        warning = 1;
                    } else {
                        warning = 0;
                    }
                    hintBackground.setBackgroundResource(streaming != 0 ? 2131230991 : warning != 0 ? 2131230992 : 2131230990);
                    hintTitle.setText(streaming != 0 ? 2131886924 : warning != 0 ? hintMode == 3 ? 2131888066 : 2131888063 : 2131886922);
                    hintAction.setText(streaming != 0 ? 2131886923 : 2131886921);
                }
            }
            boolean partial = isPartiallyLoaded();
            // Visibility and insets change only when the wanted visibility differs, which keeps
            // each redraw from re-applying the insets.
            if (this.errorBanner.getVisibility() != (partial ? 0 : 8)) {
                this.errorBanner.setVisibility(partial ? 0 : 8);
                View root = getView();
                ViewGroup group;
                if (root == null) {
                    group = null;
                } else {
                    group = (ViewGroup) root.findViewById(2131362865);
                }
                if (group != null) {
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(group);
                    if (insets != null) {
                        InsetsUtils.applyPaddingForInsets(group, insets);
                    }
                }
            }
            // A network error in any section starts one connectivity check per account, and only
            // while none is pending.
            if ((slotsNetworkError || voiceNetworkError || quotaNetworkError || statsNetworkError)
                    && !connectivityChecked && !connectivityCheckRunning) {
                ExecutorService executor = this.executor;
                if (executor != null && !executor.isShutdown() && storage != null && !userId.isEmpty()) {
                    connectivityCheckRunning = true;
                    RequestBuilder merchant = account;
                    String merchantId = merchant == null ? "" : (String) merchant.method;
                    this.executor.execute(new ConfigTask(this, merchantId, 0));
                }
            }
            if (partial) {
                TextView bannerText = errorBannerText;
                if (bannerText != null) {
                    // Network errors pick the network banner text; otherwise the general failure
                    // text is shown.
                    bannerText.setText(!slotsNetworkError && !voiceNetworkError && !quotaNetworkError && !statsNetworkError
                            ? 2131886927 : 2131886925);
                }
            }
            View contentPanel = this.contentPanel;
            if (contentPanel != null) {
                if (!partial) {
                    // 0 is LAYER_TYPE_NONE, which drops the filter layer once nothing is partial.
                    contentPanel.setLayerType(0, null);
                } else {
                    // Dim the content while some sections failed to load.
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0.5F);
                    Paint paint = new Paint();
                    paint.setColorFilter(new ColorMatrixColorFilter(matrix));
                    // 2 is LAYER_TYPE_HARDWARE; the Paint's color filter applies to the whole
                    // panel layer.
                    this.contentPanel.setLayerType(2, paint);
                }
            }
            Context context = requireContext();
            View voiceChip = this.voiceChip;
            View voiceChipIcon = this.voiceChipIcon;
            TextView voiceChipText = this.voiceChipText;
            boolean voiceLoaded = this.voiceLoaded;
            IntTextPair voiceSummary = this.voiceSummary;
            Context chipContext = voiceChip.getContext();
            if (!voiceLoaded) {
                // 4 is INVISIBLE, so the chip keeps its space while voices load.
                voiceChip.setVisibility(4);
            } else {
                voiceChip.setVisibility(0);
                int hasVoices;
                if (voiceSummary.number > 0) {
                    hasVoices = 1;
                } else {
                    hasVoices = 0;
                }
                voiceChip.setBackgroundResource(hasVoices != 0 ? 2131231042 : 2131231043);
                int dimensionPixelOffset = chipContext.getResources()
                        .getDimensionPixelOffset(hasVoices != 0 ? 2131165890 : 2131165893);
                voiceChip.setPaddingRelative(dimensionPixelOffset, voiceChip.getPaddingTop(), dimensionPixelOffset,
                        voiceChip.getPaddingBottom());
                voiceChipIcon.setVisibility(hasVoices != 0 ? 0 : 8);
                voiceChipText.setTextColor(chipContext.getColor(hasVoices != 0 ? 2131100575 : 2131100576));
                if (hasVoices == 0) {
                    voiceChipText.setText(2131887448);
                } else {
                    String label = voiceSummary.text;
                    if (label == null) {
                        label = chipContext.getString(2131886936);
                    }
                    int voiceCount = voiceSummary.number;
                    // With more than one voice, the label is formatted with the count; with
                    // exactly one, only the label is shown.
                    voiceChipText.setText(voiceCount > 1 ? chipContext.getString(2131887447, label, Integer.valueOf(voiceCount)) : label);
                }
            }
            TextView syntheticVoiceText = this.syntheticVoiceText;
            int syntheticCount;
            String syntheticLine;
            if (this.voiceLoaded && (syntheticCount = this.syntheticVoiceCount) > 0) {
                syntheticLine = getString(2131887461, syntheticCount);
            } else {
                syntheticLine = getString(2131887462);
            }
            syntheticVoiceText.setText(syntheticLine);
            TextView statsText = this.statsText;
            boolean partialNow = isPartiallyLoaded();
            String statsLine;
            // Ordinals 2 through 8 share one fixed line; the other states pick among updated-time,
            // failure, loading and duration lines in that order.
            switch (EnumOrdinals.ordinal(state)) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    statsLine = context.getString(2131888141);
                    break;
                default:
                    {
                        // The relative update time shows only while some section failed and stats
                        // did load with a positive timestamp.
                        if (partialNow && statsLoaded) {
                            long updatedAt = statsUpdatedAt;
                            if (updatedAt > 0L) {
                                String relative = DueTimeFormatter.formatTimeOrDate(context, Instant.ofEpochMilli(updatedAt).toString(),
                                        System.currentTimeMillis());
                                if (relative != null) {
                                    statsLine = context.getString(2131887451, relative);
                                    break;
                                }
                            }
                        }
                        RequestResult lastResult = settlementState;
                        // A failed settlement result comes before the stats-loaded and duration
                        // checks.
                        if (lastResult != null && !lastResult.success) {
                            statsLine = context.getString(2131887452);
                            break;
                        }
                        if (!statsLoaded) {
                            statsLine = context.getString(2131886930);
                            break;
                        }
                        long duration = statsDuration;
                        statsLine = duration > 0L ? context.getString(2131887453, LiveHelpers.formatDuration(context, duration))
                                : context.getString(2131887454);
                        break;
                    }
            }
            statsText.setText(statsLine);
            TextView roomCountText = this.roomCountText;
            String roomLine;
            if (roomCount >= 0) {
                Platform currentPlatform = platform;
                // The first format argument is the platform label, which depends on
                // isWechatChannels, and the second is the room count.
                roomLine = getString(2131887457, context.getString(currentPlatform != null && !currentPlatform.isWechatChannels() ? 2131886965 : 2131886966), roomCount);
            } else {
                roomLine = getString(2131887460);
            }
            roomCountText.setText(roomLine);
            int notIdle;
            if (state != 1) {
                notIdle = 1;
            } else {
                notIdle = 0;
            }
            LoadingController pending;
            if (notIdle != 0) {
                pending = null;
            } else {
                // The pending settlement is read only in state 1; in every other state the key is
                // built from null.
                pending = readPendingSettlement();
            }
            String pendingKey = LiveHelpers.settlementKey(pending);
            int resultMatches;
            // A stored result applies in any non-idle state, but in state 1 only when it was
            // fetched for the same pending key.
            if (settlementState != null && (notIdle != 0 || pendingKey.equals(settlementResultKey))) {
                resultMatches = 1;
            } else {
                resultMatches = 0;
            }
            RequestResult result;
            if (resultMatches != 0) {
                result = settlementState;
            } else {
                result = null;
            }
            StatusInfo2 display;
            resolved: {
                if (notIdle != 0) {
                    DraftRecoveryStore saved;
                    if (result == null) {
                        saved = null;
                    } else {
                        saved = (DraftRecoveryStore) result.payload;
                    }
                    if (saved == null) {
                        display = StatusInfo2.EMPTY;
                    } else {
                        display = new StatusInfo2(4, (UsageQuota) saved.primary, "", (String) saved.secondary);
                    }
                } else {
                    // A pending settlement that is not interrupted and has an endTime of 0 is
                    // dropped here.
                    if (pending != null && !pending.interrupted && ((UsageQuota) pending.stats).endTime == 0L) {
                        pending = null;
                    }
                    if (result == null) {
                        if (pending == null) {
                            display = StatusInfo2.EMPTY;
                        } else {
                            // Interrupted pending data shows as kind 3 and other pending data as
                            // kind 2.
                            display = new StatusInfo2(pending.interrupted ? 3 : 2, (UsageQuota) pending.stats, (String) pending.message, null);
                        }
                    } else if (!result.success) {
                        display = StatusInfo2.EMPTY;
                    } else {
                        DraftRecoveryStore saved = (DraftRecoveryStore) result.payload;
                        // A terminal result always shows the saved settlement, and pending data is
                        // ignored.
                        if (result.terminal) {
                            if (saved == null) {
                                display = StatusInfo2.EMPTY;
                            } else {
                                display = new StatusInfo2(4, (UsageQuota) saved.primary, "", (String) saved.secondary);
                            }
                        } else {
                            useSaved: {
                                if (pending != null) {
                                    if (saved != null) {
                                        long pendingEnd = ((UsageQuota) pending.stats).endedAtMs;
                                        long savedEnd = ((UsageQuota) saved.primary).endedAtMs;
                                        // Pending data wins unless both end times are positive and
                                        // pending ended earlier. For example, pending 1000 with
                                        // saved 2000 shows the saved result.
                                        if (pendingEnd > 0L && savedEnd > 0L && pendingEnd < savedEnd) {
                                            break useSaved;
                                        }
                                    }
                                    display = new StatusInfo2(pending.interrupted ? 3 : 2, (UsageQuota) pending.stats, (String) pending.message, null);
                                    break resolved;
                                }
                            }
                            if (saved == null) {
                                display = StatusInfo2.EMPTY;
                            } else {
                                display = new StatusInfo2(4, (UsageQuota) saved.primary, "", (String) saved.secondary);
                            }
                        }
                    }
                }
            }
            settlementDisplay = display;
            // A new request is made only in state 1 with no matching result and a key not yet
            // requested.
            if (notIdle == 0 && resultMatches == 0 && !pendingKey.equals(settlementRequestKey)) {
                requestSettlement(false);
            }
            // Re-check the settlement for up to 20 seconds after a session ended.
            if (!settlementRefreshScheduled && isResumed() && !pendingKey.equals(settlementFollowKey)) {
                long currentTimeMillis = System.currentTimeMillis();
                long delay = -1L;
                if (display != null) {
                    int kind = display.state;
                    if (kind == 4 || kind == 2) {
                        long endedAt = display.info.endedAtMs;
                        if (endedAt > 0L) {
                            long elapsed = currentTimeMillis - endedAt;
                            if (elapsed < 20000L) {
                                // For example, ended 5000 ms ago gives a delay of 15000. An end
                                // time slightly in the future gives more than 20000, which is
                                // capped at 20000.
                                delay = Math.min(20000L, 20000L - elapsed);
                            }
                        }
                    }
                }
                if (delay >= 0L) {
                    settlementRefreshScheduled = true;
                    mainHandler.postDelayed(settlementRefreshTask, delay);
                }
            }
            // Display kind 1 hides the card.
            this.settlementCard.setVisibility(display.state != 1 ? 0 : 8);
            if (display.state != 1) {
                View settlementCard = this.settlementCard;
                Context settlementContext = settlementCard.getContext();
                String placeholder = settlementContext.getString(2131888153);
                TextView titleView = (TextView) settlementCard.findViewById(2131362836);
                TextView reasonView = (TextView) settlementCard.findViewById(2131362846);
                TextView primaryView = (TextView) settlementCard.findViewById(2131362840);
                TextView secondaryView = (TextView) settlementCard.findViewById(2131362831);
                TextView detailView = (TextView) settlementCard.findViewById(2131362843);
                TextView noteView = (TextView) settlementCard.findViewById(2131362832);
                String title = display.detail;
                String note = display.message;
                // A null detail falls back to the default title string.
                titleView.setText(title == null ? settlementContext.getString(2131887357) : title);
                // Kind 3 (interrupted) shows placeholders in place of the counts, and shows the
                // note when it is non-empty.
                if (display.state == 3) {
                    reasonView.setText(2131887899);
                    primaryView.setText(placeholder);
                    secondaryView.setText(placeholder);
                    detailView.setText(placeholder);
                    noteView.setVisibility(note.isEmpty() ? 8 : 0);
                    noteView.setText(note);
                } else {
                    UsageQuota stats = display.info;
                    long primaryCount = stats.startTime;
                    String fallback = placeholder;
                    long secondaryCount = stats.endTime;
                    // A negative count shows the placeholder; when both counts are negative, the
                    // note may show in their place.
                    int hasCounts = primaryCount < 0L && secondaryCount < 0L ? 0 : 1;
                    primaryView.setText(primaryCount >= 0L ? LiveHelpers.formatGrouped(primaryCount) : fallback);
                    secondaryView.setText(secondaryCount >= 0L ? LiveHelpers.formatGrouped(secondaryCount) : fallback);
                    long detailValue = stats.maxBytes;
                    detailView.setText(detailValue >= 0L ? settlementContext.getString(2131887354, String.valueOf(detailValue)) : fallback);
                    // The end reason text comes from statusReasonRes on the stats label.
                    String reasonText = settlementContext.getString(statusReasonRes(stats.label));
                    long startedAt = stats.startedAtMs;
                    // A time range is shown only when the start is positive and the end comes
                    // after it.
                    if ((startedAt > 0L && stats.endedAtMs > startedAt ? 1 : 0) != 0) {
                        Calendar started = Calendar.getInstance();
                        started.setTimeInMillis(startedAt);
                        Calendar today = Calendar.getInstance();
                        String dayLabel;
                        if (isSameDay(started, today)) {
                            dayLabel = settlementContext.getString(2131888146);
                        } else {
                            // Stepping today back one day turns the second isSameDay test into a
                            // check for yesterday.
                            today.add(Calendar.DAY_OF_YEAR, -1);
                            dayLabel = isSameDay(started, today) ? settlementContext.getString(2131888147)
                                    : new SimpleDateFormat("M \u6708 d \u65e5", Locale.CHINA).format(new Date(startedAt));
                        }
                        Object[] args = new Object[3];
                        args[0] = dayLabel;
                        // Both times use the same HH:mm formatter in the default time zone.
                        DateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
                        args[1] = format.format(new Date(startedAt));
                        args[2] = format.format(new Date(stats.endedAtMs));
                        timeRange = settlementContext.getString(2131887356, args);
                    }
                    reasonView.setText(timeRange != null ? settlementContext.getString(2131887358, timeRange, reasonText) : reasonText);
                    // The note shows only when neither count is present and the note is non-empty.
                    noteView.setVisibility(hasCounts == 0 && !note.isEmpty() ? 0 : 8);
                    noteView.setText(note);
                }
            }
            // When the state needs no probe, the flag and the posted timeout are cleared.
            if (!probeState.shouldProbe()) {
                probeFlagged = false;
                cancelProbeTimeout();
                return;
            }
            if (!probeRunning && !probeAttempted && hasAccountContext()) {
                probeRunning = true;
                probeFlagged = false;
                probeAttempted = true;
                // The probe is sent with the current userId, merchant id and token; its callback
                // gets this fragment at index 0.
                AppRequests.submit(requireContext(), userId, (String) account.method, storage.getToken(), new IndexedValue(0, this));
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(2131558495, group, false);
    }
}
