/*
 * Runs the signed-in main screen: it restores the commercial session, hosts four tab fragments
 * under a bottom navigation bar, and coordinates the background work around them. onCreate,
 * onNewIntent and onResume each call restoreSession first, and that call sends the user to
 * LoginActivity and finishes this activity when no usable token or merchant is stored. onResume
 * also does several other jobs: it rebuilds the tabs when buildStateKey changes, rotates a token
 * that is close to expiry on a single-thread executor, refetches merchant data and shows any
 * pending settlement dialog. Tabs are hidden and shown by tag, not replaced, so each keeps its
 * state. Profile fetches are numbered through requestSequence, and onProfileRequestFinished acts
 * only on the newest number.
 */
package com.obtaza.ailive;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import app.util.EnumOrdinals;
import okhttp3.OkHttpClient;
import app.livecollector.CollectorHandler;

import actions.ActivityClickAction;

import app.live.DismissClearer;
import app.live.Refreshable;
import app.live.HttpClientFactory;
import app.live.ProfileFragment;
import app.live.InsetsUtils;
import app.live.ActionReceiver;
import app.live.RequestBuilder;
import app.live.PreferenceStore;
import app.live.UsageQuota;
import app.live.PreferenceCache;
import app.live.RuntimeStore;
import app.live.ViewUtils;
import app.live.TripleInt;
import app.live.DeviceProfile;
import app.live.CommercialCredentialStore;
import app.live.LiveStatusFragment;
import app.live.ClickHandler;
import app.live.LiveSlotsFragment;
import app.live.LiveHelpers;
import app.live.ActivityHelper;
import app.live.ScriptCancelListener;
import app.live.MainActivityCallbacks;
import app.live.UpdateGateCallbacks;
import app.live.DispatchTask2;
import app.live.VoiceSlotsFragment;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


// 应用主壳：编排底部导航和各标签页 Fragment。
public final class MainActivity extends AppCompatActivity {
    public static final int DEFAULT_STATE = 0;

    public BottomNavigationView bottomNavigation;
    public TextView headerTitleView;
    public View headerActionView;
    /**
     * Merchant of the restored session, assigned only by restoreSession after the token is
     * non-empty and isReady() holds; it feeds the header title and buildStateKey.
     */
    public RequestBuilder currentProfile;
    public CommercialCredentialStore sessionManager;
    public RuntimeStore settingsStore;
    public PreferenceStore authGuard;
    public AlertDialog settlementDialog;
    public OkHttpClient requestCache;
    public ExecutorService profileExecutor;
    public ExecutorService refreshExecutor;
    /**
     * Set before a rotation task is queued so that onResume does not queue a second one; volatile
     * so that a write made on another thread is seen here.
     */
    public volatile boolean refreshInFlight;
    /**
     * Incremented for each profile fetch and again in onDestroy, so any result carrying an older
     * id no longer matches.
     */
    public int requestSequence;
    /**
     * State key from the last tab build; it stays empty while no profile is loaded.
     */
    public String lastStateKey = "";

    /**
     * Latched by openLogin so that repeated session failures launch LoginActivity only once, and
     * so that onResume and showSettlementDialog do nothing afterwards.
     */
    public boolean redirectingToLogin;
    public boolean profileLoading;
    /**
     * Tab fragment now visible in fragmentContainer; selectTab hides it before it shows another,
     * and null means nothing needs hiding.
     */
    public Fragment currentTabFragment;
    /**
     * Tracks registration so that onPause unregisters only a registered receiver, since
     * unregistering an unknown receiver throws IllegalArgumentException.
     */
    public boolean stateReceiverRegistered;

    public final ActionReceiver stateReceiver = new ActionReceiver(2, this);

    // 商家资料请求的回调：只处理最新一次请求；未看过首次向导时打开向导。
    public static void onProfileRequestFinished(MainActivity activity, int requestId) {
        // Results from an older request, or results arriving after onDestroy has bumped the
        // counter, are dropped, and so are results for a finishing activity.
        if (requestId == activity.requestSequence && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.profileLoading = false;
            // The guide opens only when no mandatory-update redirect took place and
            // first_run_guide_shown is still false.
            if (!activity.isAuthorizationBlocked()
                    && !activity.settingsStore.prefs.getBoolean("first_run_guide_shown", false)) {
                activity.startActivity(new Intent(activity, AuthorizationGuideActivity.class));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new CommercialCredentialStore(this);
        authGuard = new PreferenceStore(this);
        // 先恢复商用登录态；没有有效 token 或商家信息不完整时直接返回登录页。
        if (!restoreSession()) {
            // No layout is inflated here; openLogin inside restoreSession has already started
            // LoginActivity and called finish().
            return;
        }
        setContentView(R.layout.activity_main);
        InsetsUtils.enableEdgeToEdge(this);
        // 为顶部区域和底部导航补系统栏内边距。
        InsetsUtils.applyInsetsPadding(findViewById(R.id.headerView), 134);
        InsetsUtils.applyInsetsPadding(findViewById(R.id.bottomNavigation), 322);

        // Created only after the session check, which is why resolveBackendUrl and buildStateKey
        // tolerate a null settingsStore when openLogin runs first.
        settingsStore = new RuntimeStore(this);
        LiveHelpers.ensureRuntimeChannel(this);
        // An intent that carries a backend URL blanks the saved backend_url and live_url, so the
        // intent value wins in resolveBackendUrl unless a built-in URL exists.
        consumeBackendUrlExtra();
        // Recorded now so the first onResume computes the same key and keeps the tabs just
        // restored or created.
        lastStateKey = buildStateKey();

        bottomNavigation = findViewById(R.id.bottomNavigation);
        // After a configuration change or process recreation, the FragmentManager brings the tabs
        // back; the first tagged tab that is added and not hidden counts as the visible one.
        String[] systemRestoredTags = {
                "bottom-tab-home", "bottom-tab-slots", "bottom-tab-voice", "bottom-tab-profile"
        };
        Fragment restored = null;
        for (String tag : systemRestoredTags) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
                restored = fragment;
                break;
            }
        }
        // Fallback for a tab found only by container id; it is accepted only if it is one of the
        // four tab types.
        if (restored == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (fragment instanceof LiveStatusFragment
                    || fragment instanceof VoiceSlotsFragment
                    || fragment instanceof LiveSlotsFragment
                    || fragment instanceof ProfileFragment) {
                restored = fragment;
            }
        }
        currentTabFragment = restored;
        // With nothing restored, the home tab is reused by tag or else created, and it becomes the
        // current tab before any listener runs.
        if (currentTabFragment == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("bottom-tab-home");
            if (fragment == null) {
                fragment = new LiveStatusFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // 操作码 1：添加到容器
                transaction.add(R.id.fragmentContainer, fragment, "bottom-tab-home");
                // 立即执行事务
                transaction.commitNow();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(fragment);
                // A home fragment that already exists may have been left hidden by an earlier tab
                // switch, so it is shown again.
                transaction.commitNow();
            }
            currentTabFragment = fragment;
        }
        // Selection and reselection each get their own MainActivityCallbacks instance.
        bottomNavigation.setOnItemSelectedListener(new MainActivityCallbacks(this));
        bottomNavigation.setOnItemReselectedListener(new MainActivityCallbacks(this));
        // The resolved URL may be empty when no backend is configured anywhere.
        DeviceProfile.getInstance(this).scheduleSync(resolveBackendUrl());
        // Runs after the listeners are attached, so a tab chosen through setSelectedItemId reaches
        // them.
        applyTabExtra();
        // When a mandatory update redirect happens, no profile fetch starts.
        if (isAuthorizationBlocked()) {
            return;
        }
        fetchProfileData();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets getIntent() in consumeBackendUrlExtra, applyTabExtra
        // and resolveBackendUrl read the new extras.
        setIntent(intent);
        if (!restoreSession()) {
            return;
        }
        consumeBackendUrlExtra();
        applyTabExtra();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Once a login redirect has started, the session is not checked again, so openLogin is not
        // reached a second time.
        if (redirectingToLogin || !restoreSession()) {
            return;
        }
        // restoreSession has just reloaded currentProfile, so this key reflects the latest stored
        // backend, token and merchant.
        String stateKey = buildStateKey();
        if (!stateKey.equals(lastStateKey)) {
            lastStateKey = stateKey;
            // 后端或登录态变化时移除旧的标签页 Fragment，并重新选中当前标签。
            if (bottomNavigation != null) {
                // The selected item id is read before the fragments are removed so that the same
                // tab can be rebuilt afterwards.
                int selectedTab = bottomNavigation.getSelectedItemId();
                FragmentTransaction staleTransaction = getSupportFragmentManager().beginTransaction();
                boolean removedAny = false;
                // Every added tab fragment is removed, hidden ones included, in one transaction
                // that is committed only when something was removed.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment.isAdded()
                            && (fragment instanceof LiveStatusFragment
                            || fragment instanceof VoiceSlotsFragment
                            || fragment instanceof LiveSlotsFragment
                            || fragment instanceof ProfileFragment)) {
                        staleTransaction.remove(fragment);
                        removedAny = true;
                    }
                }
                if (removedAny) {
                    staleTransaction.commitNow();
                }
                // Cleared so that selectTab does not try to hide a removed fragment; its lookup by
                // tag then finds nothing and builds a fresh fragment.
                currentTabFragment = null;
                // An id that selectTab does not know falls back to the status tab.
                if (!selectTab(selectedTab)) {
                    selectTab(R.id.nav_status);
                }
            }
        }
        if (isAuthorizationBlocked()) {
            return;
        }
        // 把当前悬浮窗权限同步给前台服务。
        boolean overlayGranted = Settings.canDrawOverlays(this);
        try {
            startService(new Intent(this, AssistantForegroundService.class)
                    .setAction("com.obtaza.ailive.action.SYNC_OVERLAY")
                    .putExtra("overlay_granted", overlayGranted));
        } catch (RuntimeException ignored) {
            // 服务启动失败不阻断主界面恢复。
        }
        // 令牌七天内到期时在后台轮换。
        if (!refreshInFlight && !isFinishing() && !isDestroyed()) {
            // The expiry is read as an ISO-8601 instant; a null value turns into "", which fails
            // to parse and skips rotation.
            String expiresText = sessionManager.getTokenExpiresAt();
            long now = System.currentTimeMillis();
            boolean nearExpiry;
            // Example: an expiry three days ahead leaves about 259,200,000 ms, below the
            // 604,800,000 ms limit, so rotation runs; an expiry already past gives a negative gap
            // and also rotates.
            try {
                nearExpiry = Instant.parse(
                        expiresText == null ? "" : expiresText.trim()).toEpochMilli() - now
                        < 7L * 24L * 60L * 60L * 1000L;
            } catch (DateTimeParseException ignored) {
                // 到期时间无法解析时不轮换。
                nearExpiry = false;
            }
            if (nearExpiry) {
                String currentToken = sessionManager.getToken();
                if (!currentToken.isEmpty()) {
                    // An empty rotation id makes baseUrl empty, and so no task is queued.
                    String rotationId = sessionManager.reservePendingTokenRotationId(
                            currentToken, "android-foreground-" + UUID.randomUUID());
                    String baseUrl = rotationId.isEmpty() ? "" : resolveBackendUrl();
                    if (!baseUrl.isEmpty()) {
                        // One lazily created single-thread executor runs rotation tasks one at a
                        // time and is shut down in onDestroy.
                        if (refreshExecutor == null) {
                            refreshExecutor = Executors.newSingleThreadExecutor();
                        }
                        // Set on the main thread before execute, so a quick second onResume sees
                        // the flag.
                        refreshInFlight = true;
                        refreshExecutor.execute(new DispatchTask2(
                                this, baseUrl, currentToken, rotationId, 16));
                    }
                }
            }
        }
        // 返回页面时重新拉取商家资料。
        fetchProfileData();
        // Registered not exported, so other apps cannot deliver to it; paired with onPause, the
        // receiver listens only while this activity is resumed.
        if (!stateReceiverRegistered) {
            ContextCompat.registerReceiver(this, stateReceiver, new IntentFilter("com.obtaza.ailive.RUNTIME_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            stateReceiverRegistered = true;
        }
        showSettlementDialog();
    }

    // 服务端记下了尚未提示过的结算时，以弹窗告知结算结果。
    public final void showSettlementDialog() {
        // settingsStore is null when onCreate returned before creating it.
        if (settingsStore == null || redirectingToLogin || isFinishing() || isDestroyed()) {
            return;
        }
        // An open dialog blocks a second one; the field is cleared in onDestroy.
        if (settlementDialog != null) {
            return;
        }
        RuntimeStore store = settingsStore;
        SharedPreferences prefs = store.prefs;
        String token = prefs.getString("settlement_dialog_token", "");
        if (token == null) {
            token = "";
        }
        String shownToken = prefs.getString("settlement_dialog_shown_token", "");
        if (shownToken == null) {
            shownToken = "";
        }
        PreferenceCache payload;
        // A settlement is pending only when its token is non-empty and differs from the last token
        // shown; for example, token "A" with shown token "A" shows nothing.
        if (!token.isEmpty() && !token.equals(shownToken)) {
            payload = new PreferenceCache(token, store.readSettlement(),
                    prefs.getLong("settlement_unplayed_seconds", 0L),
                    prefs.getBoolean("settlement_remote_stop", false),
                    prefs.getString("settlement_remote_reason", ""));
        } else {
            payload = null;
        }
        if (payload == null) {
            return;
        }
        // The payload holds the settlement in evicted, the remote reason in cache, the remote-stop
        // flag in fresh and the page value in prefs.
        UsageQuota settlement = (UsageQuota) payload.evicted;
        long endedAtMs = settlement.endedAtMs;
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_settlement, null, false);
        String unavailableValue = getString(R.string.value_unavailable);
        TextView summaryView = content.findViewById(R.id.cooldownSummary);
        String remoteReason = (String) payload.cache;
        // Counts as a remote stop only when the flag is set and the trimmed reason equals
        // platform_stopped.
        boolean remoteStop = payload.fresh
                && "platform_stopped".equals(remoteReason != null ? remoteReason.trim() : "");
        String summary;
        // The ordinal from EnumOrdinals picks the branch: non-zero builds a reason text with an
        // optional time range, and zero uses the completed message.
        if (EnumOrdinals.ordinal(remoteStop ? 1 : 2) != 0) {
            String reasonText = getString(LiveStatusFragment.statusReasonRes(settlement.label));
            long startedAtMs = settlement.startedAtMs;
            String timeRange = null;
            // A range is shown only when both timestamps are positive and the end comes after the
            // start.
            if (startedAtMs > 0L && endedAtMs > startedAtMs) {
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(startedAtMs);
                // Holds the current time, and it is moved back one day to test for yesterday.
                Calendar day = Calendar.getInstance();
                String dayLabel;
                // Only the start decides the label, so a session that started at 23:30 yesterday
                // is labelled yesterday even if it ended today.
                if (LiveStatusFragment.isSameDay(start, day)) {
                    dayLabel = getString(R.string.settlement_today);
                } else {
                    day.add(Calendar.DAY_OF_YEAR, -1);
                    dayLabel = LiveStatusFragment.isSameDay(start, day) ? getString(R.string.settlement_yesterday)
                            : new SimpleDateFormat("M \u6708 d \u65e5", Locale.CHINA).format(new Date(startedAtMs));
                }
                // 24-hour clock, so 9:05 pm prints as 21:05.
                DateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
                timeRange = getString(R.string.settlement_time_range, dayLabel,
                        clockFormat.format(new Date(startedAtMs)), clockFormat.format(new Date(endedAtMs)));
            }
            summary = timeRange == null
                    ? getString(R.string.settlement_reason, reasonText)
                    : getString(R.string.settlement_range_reason, timeRange, reasonText);
        } else {
            summary = getString(R.string.settlement_completed);
        }
        // Below this, a negative start, end or limit shows the unavailable placeholder instead of
        // a number.
        summaryView.setText(summary);
        ((TextView) content.findViewById(R.id.cooldownStart)).setText(settlement.startTime >= 0L
                ? LiveHelpers.formatHms(settlement.startTime) : unavailableValue);
        ((TextView) content.findViewById(R.id.cooldownEnd)).setText(settlement.endTime >= 0L
                ? LiveHelpers.formatHms(settlement.endTime) : unavailableValue);
        ((TextView) content.findViewById(R.id.cooldownLimit)).setText(settlement.maxBytes >= 0L
                ? String.valueOf(settlement.maxBytes) : unavailableValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // A transparent window lets the dialog layout draw its own background; getWindow() may be
        // null, hence the check.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // This string is handed to both the open-button handler and the cancel listener.
        String pageUrl = (String) payload.prefs;
        content.findViewById(R.id.openSettlementButton).setOnClickListener(new ClickHandler(this, pageUrl, dialog));
        dialog.setOnCancelListener(new ScriptCancelListener(this, pageUrl));
        dialog.setOnDismissListener(new DismissClearer(this, dialog, 6));
        // Stored before show() so any re-entry during showing already sees a dialog.
        settlementDialog = dialog;
        dialog.show();
    }

    // Intent 带入后端地址时，清空本地保存的后端与直播地址。
    public final void consumeBackendUrlExtra() {
        String configuredUrl = getIntent().getStringExtra("com.obtaza.ailive.extra.BACKEND_URL");
        if (configuredUrl != null && !configuredUrl.trim().isEmpty()) {
            settingsStore.readBackendConfig();
            // Both stored URLs are set to empty strings rather than removed.
            settingsStore.prefs.edit()
                    .putString("backend_url", "")
                    .putString("live_url", "")
                    .apply();
        }
    }

    // 绑定个人页的顶部标题和账号按钮。
    public final void bindHeaderViews() {
        // These are looked up through the whole activity hierarchy, so they resolve only while the
        // profile tab's views are attached; selectTab calls this after its commitNow.
        headerTitleView = findViewById(R.id.headerTitle);
        headerActionView = findViewById(R.id.headerAction);
        if (headerTitleView != null && currentProfile != null) {
            headerTitleView.setText((String) currentProfile.url);
        }
        if (headerActionView != null) {
            headerActionView.setOnClickListener(new ActivityClickAction(7, this));
        }
    }

    /**
     * Returns true and caches the merchant when a token and a ready merchant are both stored;
     * otherwise it calls openLogin(false), which finishes the activity, and returns false.
     */
    public final boolean restoreSession() {
        if (sessionManager == null) {
            sessionManager = new CommercialCredentialStore(this);
        }
        // currentProfile 始终代表已登录商家，根据是否能成功解析决定是否进入主界面
        String token = sessionManager.getToken();
        RequestBuilder restoredProfile = sessionManager.getMerchant();
        if (!token.isEmpty() && restoredProfile.isReady()) {
            currentProfile = restoredProfile;
            // The header is refreshed only when the profile tab has bound it.
            if (headerTitleView != null) {
                headerTitleView.setText((String) restoredProfile.url);
            }
            return true;
        }
        openLogin(false);
        return false;
    }

    public final String resolveBackendUrl() {
        // 依次取内置地址、Intent 参数和本地保存的后端配置。
        String compiledUrl = LiveHelpers.defaultBackendUrl(this);
        if (!compiledUrl.isEmpty()) {
            return compiledUrl;
        }
        String intentUrl = getIntent().getStringExtra("com.obtaza.ailive.extra.BACKEND_URL");
        if (intentUrl != null && !intentUrl.trim().isEmpty()) {
            return LiveHelpers.normalizeBaseUrl(intentUrl);
        }
        // Null-safe because openLogin can call this from onCreate before settingsStore exists; the
        // built-in URL above is returned without normalizing.
        return LiveHelpers.normalizeBaseUrl(
                settingsStore == null ? "" : settingsStore.readBackendConfig().text);
    }

    /**
     * Example: backend B with fields m, b, x, e gives "B\nm\nb\nx\ne"; any change in one field
     * changes the key and triggers the rebuild in onResume.
     */
    public final String buildStateKey() {
        if (currentProfile == null) {
            return "";
        }
        // 后端、token、商家信息任一变化都要重建页面，避免底部标签页使用旧登录态。
        return LiveHelpers.normalizeBaseUrl(resolveBackendUrl())
                + "\n" + currentProfile.method
                + "\n" + currentProfile.buffer
                + "\n" + currentProfile.body
                + "\n" + currentProfile.entries;
    }

    public final void applyTabExtra() {
        // 按 Intent 参数切换底部标签。
        String tab = getIntent().getStringExtra("com.obtaza.ailive.extra.SELECT_TAB");
        // Any other value, or no value, leaves the current tab unchanged.
        if ("voice".equals(tab) && bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(R.id.nav_voice);
        } else if ("slots".equals(tab) && bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(R.id.nav_slots);
        } else if ("profile".equals(tab) && bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(R.id.nav_profile);
        }
        // 带入槽位时进入一次性准备，并移除参数以免重复触发。
        String slotId = getIntent().getStringExtra("com.obtaza.ailive.extra.PREPARE_SLOT_ID");
        // A blank slot id is ignored; the id is trimmed before use.
        if (slotId != null && !slotId.trim().isEmpty()) {
            String slotName = getIntent().getStringExtra("com.obtaza.ailive.extra.PREPARE_SLOT_TITLE");
            // Removing both extras first keeps a later onNewIntent or applyTabExtra call from
            // starting the same preparation again.
            getIntent().removeExtra("com.obtaza.ailive.extra.PREPARE_SLOT_ID");
            getIntent().removeExtra("com.obtaza.ailive.extra.PREPARE_SLOT_TITLE");
            startPreparedSlot(slotId.trim(), slotName);
        }
    }

    // 底部导航只有这四个实体页面，切到未知 id 时不修改当前页面。
    public final boolean selectTab(int itemId) {
        String tag;
        if (itemId == R.id.nav_status) {
            tag = "bottom-tab-home";
        } else if (itemId == R.id.nav_voice) {
            tag = "bottom-tab-voice";
        } else if (itemId == R.id.nav_slots) {
            tag = "bottom-tab-slots";
        } else if (itemId == R.id.nav_profile) {
            tag = "bottom-tab-profile";
        } else {
            return false;
        }
        // Fragments are reused by tag; the final else can only be the profile tab because unknown
        // ids already returned.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if (itemId == R.id.nav_status) {
                fragment = new LiveStatusFragment();
            } else if (itemId == R.id.nav_voice) {
                fragment = new VoiceSlotsFragment();
            } else if (itemId == R.id.nav_slots) {
                fragment = new LiveSlotsFragment();
            } else {
                fragment = new ProfileFragment();
            }
        }

        // 切换标签前清掉顶部视图引用。
        headerTitleView = null;
        headerActionView = null;
        // Read before the transaction, so a fragment added just now is not refreshed.
        boolean added = fragment.isAdded();
        // Picking the current tab again runs no transaction.
        if (fragment != currentTabFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentTabFragment != null && currentTabFragment.isAdded()) {
                // 操作码 4：隐藏当前页面
                transaction.hide(currentTabFragment);
            }
            if (added) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.fragmentContainer, fragment, tag);
            }
            transaction.commitNow();
            currentTabFragment = fragment;
        }
        // 已添加过的页面切回时刷新一次。
        if (added && fragment instanceof Refreshable) {
            ((Refreshable) fragment).refresh();
        }
        // Runs after commitNow so that the profile tab's header views already exist.
        if (itemId == R.id.nav_profile) {
            bindHeaderViews();
        }
        return true;
    }

    public final void fetchProfileData() {
        // Only one profile fetch runs at a time; profileLoading is cleared by
        // onProfileRequestFinished.
        if (profileLoading || isFinishing() || isDestroyed()) {
            return;
        }
        String url = resolveBackendUrl();
        // With no backend at all there is nothing to fetch, so the setup guide is offered instead.
        if (url.isEmpty()) {
            // 未配置后端时打开首次向导。
            if (!settingsStore.prefs.getBoolean("first_run_guide_shown", false)) {
                startActivity(new Intent(this, AuthorizationGuideActivity.class));
            }
            return;
        }
        if (profileExecutor == null) {
            profileExecutor = Executors.newSingleThreadExecutor();
        }
        if (requestCache == null) {
            requestCache = HttpClientFactory.defaultClient;
        }
        // Pre-increment, so the first fetch uses id 1 and each later fetch gets a new, larger id.
        int requestId = ++requestSequence;
        profileLoading = true;
        // The request runs on the single-thread profileExecutor, and its result is tagged with
        // requestId for the staleness check.
        new RequestBuilder(this, requestCache, url).submit(profileExecutor, new CollectorHandler(this, requestId, 3));
    }

    // 重新登录时可强制显示账号密码页，并保留后端地址。
    public final void openLogin(boolean forgetMobile) {
        // Only the first call redirects; later calls return at once.
        if (redirectingToLogin) {
            return;
        }
        Intent out = new Intent(this, LoginActivity.class)
                .putExtra("com.obtaza.ailive.extra.SELECT_MERCHANT", false)
                .putExtra("com.obtaza.ailive.extra.FORCE_LOGIN_FORM", forgetMobile);
        String backendUrl = resolveBackendUrl();
        if (!backendUrl.isEmpty()) {
            out.putExtra("com.obtaza.ailive.extra.BACKEND_URL", backendUrl);
        }
        startActivity(out);
        // Set before finish() so the onResume and showSettlementDialog guards stop at once.
        redirectingToLogin = true;
        finish();
    }

    public final boolean isAuthorizationBlocked() {
        if (authGuard == null) {
            authGuard = new PreferenceStore(this);
        }
        // True means the helper has redirected to the mandatory update screen, and callers then
        // skip further work.
        return UpdateGateCallbacks.redirectToMandatoryUpdate(this);
    }

    public final void startPreparedSlot(String slotId, String slotName) {
        if (slotId == null || slotId.trim().isEmpty() || isAuthorizationBlocked()) {
            return;
        }
        String url = resolveBackendUrl();
        // A backend URL that fails the HTTP check stops preparation with a toast.
        if (!ViewUtils.isAllowedHttpUrl(url)) {
            Toast.makeText(this, R.string.slot_url_missing, Toast.LENGTH_LONG).show();
            return;
        }
        boolean overlayGranted = Settings.canDrawOverlays(this);

        // 汇总悬浮窗、通知和电池优化状态。
        boolean notificationRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        // Before Android 13, notification permission is not a runtime permission, so it counts as
        // granted.
        boolean notificationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

        PowerManager powerManager = getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt from battery optimization.
        boolean ignoringBatteryOptimization = powerManager != null
                && powerManager.isIgnoringBatteryOptimizations(getPackageName());

        NotificationManager manager = getSystemService(NotificationManager.class);
        // A missing NotificationManager counts as enabled, here and for the channel check below.
        boolean notificationsEnabled = manager == null || manager.areNotificationsEnabled();
        NotificationManager channelManager = getSystemService(NotificationManager.class);
        NotificationChannel channel = channelManager == null
                ? null : channelManager.getNotificationChannel("assistant-runtime");
        // A missing channel, or one set to IMPORTANCE_NONE, counts as disabled.
        boolean notificationChannelEnabled = channelManager == null ||
                (channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE);

        // All six checks are combined into one result; second decides whether preparation may go
        // on, and first decides the overlay flag.
        TripleInt permissionState = ActivityHelper.permissionState(
                overlayGranted, notificationRequired, notificationGranted,
                ignoringBatteryOptimization, notificationsEnabled, notificationChannelEnabled);
        // Any second value other than 1 or 2 stops preparation.
        if (permissionState.second != 1 && permissionState.second != 2) {
            Toast.makeText(this, R.string.permission_prepare_required, Toast.LENGTH_LONG).show();
            // 未提示过或系统建议说明理由时，请求一次通知权限。
            if (!settingsStore.prefs.getBoolean("notification_prompted", false)
                    || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // The prompted flag is written only where the runtime request exists, on Android
                // 13 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    settingsStore.prefs.edit()
                            .putBoolean("notification_prompted", true)
                            .apply();
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            3001);
                }
            }
            // Returns even after asking for permission; the user must start preparation again.
            return;
        }

        // The session is checked again because it may have changed since onCreate.
        if (currentProfile == null || !currentProfile.isReady()
                || sessionManager.getToken().isEmpty()) {
            Toast.makeText(this, R.string.login_retry_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        // 以一次性准备模式打开广播配置页。
        Intent prepareIntent = new Intent(this, BroadcastConfigActivity.class);
        prepareIntent.putExtra("backend_url", url);
        // Only a first value of 1 counts as overlay granted for the next screen.
        prepareIntent.putExtra("overlay_granted", permissionState.first == 1);
        prepareIntent.putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", slotId.trim());
        prepareIntent.putExtra("com.obtaza.ailive.extra.LIVE_SLOT_TITLE",
                slotName == null ? "" : slotName);
        startActivity(prepareIntent);
    }

    @Override
    public final void onPause() {
        // Unregistered here to match the registration in onResume.
        if (stateReceiverRegistered) {
            unregisterReceiver(stateReceiver);
            stateReceiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Dismissed so the dialog window does not outlive the activity.
        if (settlementDialog != null) {
            settlementDialog.dismiss();
            settlementDialog = null;
        }

        // 让未完成的请求回调失效，并关闭线程池和连接。
        requestSequence++;
        if (profileExecutor != null) {
            profileExecutor.shutdownNow();
        }
        ActivityHelper.shutdownClient(requestCache);
        if (refreshExecutor != null) {
            refreshExecutor.shutdownNow();
        }
        super.onDestroy();
    }
}
