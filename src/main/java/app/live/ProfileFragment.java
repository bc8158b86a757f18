/*
 * Shows the signed-in account, plan status and remaining quota, and starts the network work behind
 * them. onViewCreated builds the stores and API helpers on one shared OkHttpClient and a
 * single-thread executor, binds views and click handlers, and paints any cached quota before any
 * request. refresh runs from onResume while the fragment is not hidden and queues up to three
 * background tasks. Each request takes a fresh id from one of four counters, and bindProfile,
 * setLoading and the three busy setters change views and flags in one place. onDestroyView bumps
 * counters, dismisses dialogs, stops the executor and nulls the view fields that the null guards
 * check.
 */
package app.live;

import android.os.Bundle;
import app.util.EnumOrdinals;
import androidx.fragment.app.Fragment;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.livecollector.CollectorHandler;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;
import okhttp3.OkHttpClient;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示账号、套餐状态与剩余额度。
 */
public final class ProfileFragment extends Fragment implements Refreshable {

    /**
     * Supplies the token, username and merchant used to build the cache key and to start the quota
     * and account requests.
     */
    public CommercialCredentialStore sessionStore;
    /**
     * The shared OkHttpClient from HttpClientFactory; every helper built in onViewCreated gets
     * this same instance, and onDestroyView passes it to ActivityHelper.shutdownClient.
     */
    public OkHttpClient appState;
    public AuthApiClient repository;
    public MerchantQuotaClient quotaParser;
    public ApiClient apiClient;
    public RequestBuilder tokenRefresher;
    /**
     * Holds the normalized backend base URL set in onViewCreated; it is the base given to the
     * request tasks, the cache key and the ContactQrCache lookup.
     */
    public String userId = "";
    public ExecutorService executor;
    public View upgradeButton;
    public View renewButton;
    public View supportButton;
    public TextView accountText;
    public TextView statusText;
    public TextView expiryText;
    public TextView versionText;
    public TextView loadingText;
    /**
     * isLegacyPlan and updateNote pick the wording in updateVersionLabel; a non-empty note wins
     * over the legacy flag.
     */
    public boolean isLegacyPlan;
    public String updateNote = "";
    /**
     * Id source for the task refresh queues when a stored token exists; only that request draws
     * from it.
     */
    public int requestCounter;
    public TextView planBadge;
    public TextView planExpiryText;
    public View loadingView;
    public CancelableDialog progressDialog;
    public TextView actionLabel;
    public TextView submitButton;
    public boolean isSubmitting;
    public boolean isRedeeming;
    public View infoRow;
    public View quotaRow;
    public View quotaDetailRow;
    public View supportRow;
    /**
     * Ids for the task refresh queues through apiClient; onDestroyView bumps it, so any id handed
     * out before the view was destroyed no longer equals the current value.
     */
    public int profileRequestId;
    /**
     * Shared by loadQuota and submitCode, so a redeem and a quota load never carry the same id;
     * onDestroyView bumps it too.
     */
    public int dialogRequestId;

    public CancelableDialog resetDialog;
    /**
     * True while setDialogBusy marks the cancel panel busy; reset to false in onDestroyView.
     */
    public boolean cancelInProgress;

    /**
     * Changed through setLoading; refreshPlan returns early while it is true, so a second plan
     * refresh cannot start until it is cleared.
     */
    public boolean isLoading;

    /**
     * Id counter for refreshPlan, also bumped by onDestroyView.
     */
    public int loadRequestId;

    public DraftRecoveryStore cacheStore;
    /**
     * Built from the base URL, username and merchant method, so each combination of backend,
     * account and merchant gets its own key.
     */
    public MessageText cacheKey;
    /**
     * Set only after cached JSON has parsed and been bound in onViewCreated; it stays null when
     * there was no cache or it failed to parse.
     */
    public String cachedQuotaJson;
    public CancelableDialog deleteDialog;
    public CancelableDialog upgradeDialog;
    public CancelableDialog logoutDialog;

    /** 经销商横幅: contact 为 null 时隐藏。 */
    public static void bindBanner(View root, DistributorInfo contact) {
        if (root == null) return;
        View banner = root.findViewById(R.id.dealer_banner);
        if (banner == null) return;
        banner.setVisibility(contact == null ? View.GONE : View.VISIBLE);
        if (contact == null) return;
        android.content.Context ctx = root.getContext();
        // A null token counts as empty and surrounding spaces are trimmed: a token of " ab " fills
        // dealer_banner_for with "ab", while a blank token uses dealer_banner_exclusive.
        String token = contact.token == null ? "" : contact.token.trim();
        TextView text = root.findViewById(R.id.dealer_banner_text);
        text.setText(token.isEmpty() ? ctx.getString(R.string.dealer_banner_exclusive)
            : ctx.getString(R.string.dealer_banner_for, token));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        InsetsUtils.bindToolbarInset((ViewGroup) root.findViewById(R.id.profile_toolbar), null);
        // The backend URL comes from the hosting MainActivity, so the cast requires this fragment
        // to be attached to that activity.
        userId = LiveHelpers.normalizeBaseUrl(((MainActivity) requireActivity()).resolveBackendUrl());
        sessionStore = new CommercialCredentialStore(requireContext());
        // All four API helpers below share this one client instance.
        appState = HttpClientFactory.defaultClient;
        repository = new AuthApiClient(appState);
        quotaParser = new MerchantQuotaClient(appState);
        apiClient = new ApiClient(appState);
        tokenRefresher = new RequestBuilder(requireContext(), appState, userId);
        // A single-thread executor runs the queued tasks one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
        // The merchant's method string feeds the cache key; loadQuota reads it again and treats an
        // empty value as no code bound.
        RequestBuilder merchant = sessionStore.getMerchant();
        cacheStore = DraftRecoveryStore.getInstance(requireContext());
        cacheKey = new MessageText(userId, sessionStore.getUsername(), (String) merchant.method);
        upgradeButton = root.findViewById(R.id.btn_upgrade);
        renewButton = root.findViewById(R.id.btn_renew);
        supportButton = root.findViewById(R.id.btn_support);
        accountText = root.findViewById(R.id.account_text);
        statusText = root.findViewById(R.id.status_text);
        expiryText = root.findViewById(R.id.expiry_text);
        versionText = root.findViewById(R.id.version_text);
        loadingText = root.findViewById(R.id.loading_text);
        infoRow = root.findViewById(R.id.info_row);
        quotaRow = root.findViewById(R.id.quota_row);
        quotaDetailRow = root.findViewById(R.id.quota_detail_row);
        planBadge = root.findViewById(R.id.plan_badge);
        planExpiryText = root.findViewById(R.id.plan_expiry_text);
        supportRow = root.findViewById(R.id.support_row);
        // One listener class serves every control here; the id passed in, 0 to 8 across this
        // method, selects the action.
        upgradeButton.setOnClickListener(new SettingsClickListener(this, 1));
        renewButton.setOnClickListener(new SettingsClickListener(this, 2));
        supportButton.setOnClickListener(new SettingsClickListener(this, 3));
        root.findViewById(R.id.btn_three_steps)
            .setOnClickListener(new SettingsClickListener(this, 4));
        infoRow.setOnClickListener(new SettingsClickListener(this, 5));
        quotaRow.setOnClickListener(new SettingsClickListener(this, 6));
        supportRow.setOnClickListener(new SettingsClickListener(this, 7));
        root.findViewById(R.id.btn_setup_check)
            .setOnClickListener(new SettingsClickListener(this, 8));
        // The banner follows the stored channel-admin session for the current username; a null
        // result hides it.
        bindBanner(root, LiveHelpers.loadChannelAdminSession(requireContext(), sessionStore.getUsername()));
        root
            .findViewById(R.id.btn_logout)
            .setOnClickListener(new SettingsClickListener(this, 0));
        // 有分销码时才显示额度相关行
        DistributorInfo contact = ContactQrCache.findEntry(userId);
        // The lookup key is the base URL; the null check covers a layout that lacks these rows.
        if (quotaRow != null && quotaDetailRow != null) {
            int quotaVisibility = contact == null ? View.GONE : View.VISIBLE;
            quotaRow.setVisibility(quotaVisibility);
            quotaDetailRow.setVisibility(quotaVisibility);
        }
        String maskedPhone = ViewUtils.maskPhone(sessionStore.getUsername());
        // An empty masked value falls back to the dash placeholder.
        accountText.setText(maskedPhone.isEmpty() ? getString(R.string.placeholder_dash) : maskedPhone);
        updateVersionLabel();
        // 先渲染缓存的额度; 缓存无法解析时删除
        DistributorInfo cached = cacheStore == null || cacheKey == null
            ? null : cacheStore.readCache(cacheKey, "profile.quota.v1");
        // cacheReady turns true only after both parse and bind succeed; a JSONException or
        // ProcessingException instead evicts the stored entry.
        boolean cacheReady = false;
        if (cached != null) {
            try {
                String json = cached.key;
                bindProfile(MerchantQuotaClient.parseQuota(new JSONObject(json)));
                cachedQuotaJson = json;
                cacheReady = true;
            } catch (JSONException | ProcessingException error) {
                if (cacheStore != null && cacheKey != null) {
                    cacheStore.evictEntry(cacheKey, "profile.quota.v1");
                }
            }
        }
        // Without a usable cache the status line shows the shimmer placeholder instead.
        if (!cacheReady) {
            showQuotaPlaceholder();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // isHidden reflects a FragmentTransaction hide, so a hidden fragment skips the refresh on
        // resume.
        if (!isHidden()) {
            refresh();
        }
    }

    @Override
    public final void onDestroyView() {
        // These bumps, together with profileRequestId below, mean any id already handed to a
        // queued or running task no longer equals its counter.
        dialogRequestId++;
        loadRequestId++;
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
        actionLabel = null;
        dismissProgressDialog();
        profileRequestId++;
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        submitButton = null;
        // Busy flags are cleared so a recreated view does not start with its guards still set.
        isSubmitting = false;
        isLoading = false;
        isRedeeming = false;
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
        if (resetDialog != null) {
            resetDialog.dismiss();
            resetDialog = null;
        }
        cancelInProgress = false;
        ActivityHelper.shutdownClient(appState);
        // shutdownNow interrupts a running task and drops any still queued.
        if (executor != null) executor.shutdownNow();
        // View fields are nulled so the null guards in loadQuota, updateVersionLabel, setLoading
        // and setRedeemBusy stop touching the destroyed view.
        upgradeButton = null;
        renewButton = null;
        supportButton = null;
        infoRow = null;
        quotaRow = null;
        quotaDetailRow = null;
        supportRow = null;
        accountText = null;
        statusText = null;
        expiryText = null;
        versionText = null;
        loadingText = null;
        planBadge = null;
        planExpiryText = null;
        cacheStore = null;
        cacheKey = null;
        super.onDestroyView();
    }

    @Override
    public final void refresh() {
        // Quota loading runs first; it shows the no-code text and returns when the token or
        // merchant method is empty, while the two requests below still decide for themselves
        // whether to run.
        loadQuota();
        if (executor != null && apiClient != null) {
            // Pre-increment: the first request gets id 1.
            int requestId = ++profileRequestId;
            String base = userId;
            // The application context is passed instead of the fragment's own context, so the task
            // holds nothing tied to this fragment; it is null when the fragment is detached.
            android.content.Context ctx = getContext() == null ? null : getContext().getApplicationContext();
            executor.execute(
                new TaskRunnable2(
                    this,
                    base,
                    ctx,
                    requestId,
                    20
                )
            );
        }
        if (executor != null && repository != null) {
            CommercialCredentialStore store = sessionStore;
            if (store != null) {
                String token = store.getToken();
                // 无登录态时清除管理员会话并隐藏经销商横幅
                if (token.isEmpty()) {
                    // Mode 0 is Context.MODE_PRIVATE; apply writes the cleared preferences
                    // asynchronously.
                    requireContext().getApplicationContext()
                        .getSharedPreferences("channel_admin_session", 0)
                        .edit().clear().apply();
                    // The shared session field is nulled while holding LiveHelpers.lock. Returning
                    // below means no account request is queued without a token.
                    synchronized (LiveHelpers.lock) { LiveHelpers.currentSession = null; }
                    // getView() is passed as it stands; bindBanner returns early when it is null.
                    bindBanner(getView(), null);
                    return;
                }
                int requestId = ++requestCounter;
                android.content.Context ctx = requireContext().getApplicationContext();
                String base = userId;
                executor.execute(
                    new BackgroundTask2(
                        this,
                        base,
                        token,
                        ctx,
                        requestId,
                        3
                    )
                );
            }
        }
    }

    public final void refreshPlan() {
        // isLoading is the re-entry guard: setLoading(true) just below sets it, so a second tap
        // finds it true and returns.
        if (executor == null || isLoading || tokenRefresher == null) return;
        int requestId = ++loadRequestId;
        setLoading(true);
        // Any earlier progress sheet is dismissed first, because progressDialog keeps only one
        // reference and the old sheet would otherwise be lost.
        dismissProgressDialog();
        loadingView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_update_progress, null, false);
        progressDialog = ViewUtils.createBottomSheet(requireContext(), loadingView);
        progressDialog.setOnDismissListener(new DialogDismissListener2(this, progressDialog, 2));
        android.content.res.Resources res = loadingView.getResources();
        ViewUtils.bindUpdateDialogContent(
            loadingView,
            res.getString(R.string.update_refresh_title),
            res.getString(R.string.update_refresh_message),
            false,
            null,
            null,
            null);
        progressDialog.show();
        // The work is submitted on this fragment's executor with a CollectorHandler carrying this
        // request's id.
        tokenRefresher.submit(
            executor,
            new CollectorHandler(
                this,
                requestId,
                5
            )
        );
    }
    /**
     * Dismisses and forgets the current progress sheet if there is one and always clears
     * loadingView; a second call does nothing more.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        loadingView = null;
    }

    public final void loadQuota() {
        // statusText is null after onDestroyView, so a call after the view is gone does nothing.
        if (executor == null || statusText == null) return;
        RequestBuilder merchant = sessionStore.getMerchant();
        String token = sessionStore.getToken();
        String method = (String) merchant.method;
        // Both the token and the merchant method must be non-empty, otherwise no request is
        // queued.
        if (token.isEmpty() || method.isEmpty()) {
            statusText.setText(R.string.text_no_code_bound);
            return;
        }
        // Shares dialogRequestId with submitCode, so a redeem started later moves the counter past
        // this id.
        int requestId = ++dialogRequestId;

        // The cache is checked again here rather than relying on cachedQuotaJson, and the result
        // goes to the task along with the method and id.
        boolean hasCache = cacheStore != null && cacheKey != null
            && cacheStore.readCache(cacheKey, "profile.quota.v1") != null;
        // 无缓存时先显示占位
        if (!hasCache) showQuotaPlaceholder();
        executor.execute(
            new ActivityResultTask(
                this,
                method,
                requestId,
                hasCache,
                3
            )
        );
    }

    public final void runOnUi(Runnable action) {
        Activity a = getActivity();
        // The action is dropped when getActivity() returns null.
        if (a == null) return;
        // The action is wrapped in ActionRunnable4 with this fragment and id 6 rather than posted
        // directly.
        a.runOnUiThread(
            new ActionRunnable4(
                this,
                6,
                action
            )
        );
    }

    /**
     * Priority is update note, then legacy plan, then the plain label; for example an empty note
     * with isLegacyPlan true gives the legacy-plan text. The version string is fixed in code.
     */
    public final void updateVersionLabel() {
        if (versionText == null) return;
        if (updateNote != null && !updateNote.isEmpty()) {
            versionText.setText(getString(R.string.profile_version_update_note, "3.23.0", updateNote));
        } else if (isLegacyPlan) {
            versionText.setText(getString(R.string.profile_version_legacy_plan, "3.23.0"));
        } else {
            versionText.setText(getString(R.string.profile_version, "3.23.0"));
        }
    }

    /**
     * Requires statusText and expiryText to be bound and summary to be non-null; its detail and
     * target may each be null.
     */
    public final void bindProfile(FileCacheEntry summary) {
        // 撑开 statusText 为完整宽度
        ViewGroup.LayoutParams lp = statusText.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        statusText.setLayoutParams(lp);
        // Clearing the background after restoring full width and wrap height undoes what
        // showQuotaPlaceholder set.
        statusText.setBackgroundResource(0);
        SubscriptionStatus subscription = (SubscriptionStatus) summary.detail;

        // 套餐徽章: 状态徽章 + 状况文本
        if (planBadge != null) {
            android.content.Context ctx = planBadge.getContext();
            // The checks run in order not activated 4, expired 3, expiring soon 2, otherwise 1,
            // and a null subscription also gives 1; so a plan both expired and expiring soon gets
            // 3.
            int type = subscription != null
                ? (subscription.isNotActivated()
                    ? 4
                    : subscription.isExpired()
                        ? 3
                        : subscription.isExpiringSoon()
                            ? 2
                            : 1)
                : 1;
            String badgeText;
            if (subscription == null) badgeText = ctx.getString(R.string.plan_badge_unknown);
            else {
                // Text order: unknown for null, then the state strings "expired" and
                // "not_activated", then remaining days when expiring soon, else the formatted
                // expiry, or unknown when formatDateTime returns null.
                String state = subscription.state;
                if ("expired".equals(state)) badgeText = ctx.getString(R.string.plan_badge_expired);
                else if ("not_activated".equals(state))
                    badgeText = ctx.getString(R.string.plan_badge_not_activated);
                else if (subscription.isExpiringSoon())
                    badgeText = SubscriptionStatus.formatRemainingDays(
                        ctx,
                        subscription.remainingSeconds
                    );
                else {
                    String fmt = SubscriptionStatus.formatDateTime(subscription.expiresAt);
                    badgeText =
                        fmt == null
                            ? ctx.getString(R.string.plan_badge_unknown)
                            : ctx.getString(R.string.plan_badge_valid, fmt);
                }
            }
            planBadge.setText(badgeText);
            // The style is picked from EnumOrdinals.ordinal(type). Results 1, 2 and 3 get the
            // active, expiring and expired styles; anything else gets the primary style.
            switch (EnumOrdinals.ordinal(type)) {
                case 1:
                    planBadge.setBackgroundResource(R.drawable.bg_badge_active);
                    planBadge.setTextColor(ctx.getColor(R.color.green_700));
                    break;
                case 2:
                    planBadge.setBackgroundResource(R.drawable.bg_badge_expiring);
                    planBadge.setTextColor(ctx.getColor(R.color.amber_text));
                    break;
                case 3:
                    planBadge.setBackgroundResource(R.drawable.bg_badge_expired);
                    planBadge.setTextColor(ctx.getColor(R.color.red_700));
                    break;
                default:
                    planBadge.setBackgroundResource(R.drawable.bg_badge_primary);
                    planBadge.setTextColor(ctx.getColor(R.color.md_black_1000_24));
            }
        }
        // 到期日副行: 仅即将到期时显示
        if (planExpiryText != null) {
            // This local shadows the expiryText field only inside this block; the quota code below
            // uses the field.
            String expiryText = null;
            if (subscription != null) {
                android.content.Context ctx = planExpiryText.getContext();
                if (subscription.isExpiringSoon()) {
                    String fmt = SubscriptionStatus.formatDateTime(subscription.expiresAt);
                    // A null formatted date leaves the line hidden even when the plan is expiring
                    // soon.
                    if (fmt != null) expiryText = ctx.getString(R.string.plan_badge_valid, fmt);
                }
            }
            planExpiryText.setVisibility(expiryText == null ? View.GONE : View.VISIBLE);
            planExpiryText.setText(expiryText == null ? "" : expiryText);
        }

        // 剩余额度
        CacheStore q = (CacheStore) summary.target;
        // With no quota object the method stops after the bind hint, leaving the expiry line
        // hidden.
        if (q == null) {
            statusText.setText(R.string.profile_quota_bind_hint);
            expiryText.setVisibility(View.GONE);
            return;
        }
        long sec = q.availableSeconds;
        statusText.setText(getString(R.string.profile_remaining, LiveHelpers.formatHms(sec)));
        expiryText.setVisibility(View.VISIBLE);
        // Hint priority is not activated, expired, empty balance, valid. For example an active
        // plan with availableSeconds 0 shows the empty hint, while an expired plan with 3600
        // seconds left still shows the expired hint.
        int expiryHint = (subscription != null && subscription.isNotActivated())
            ? R.string.profile_expiry_hint_not_activated
            : (subscription != null && subscription.isExpired())
                ? R.string.profile_expiry_hint_expired
                : sec <= 0
                    ? R.string.profile_expiry_hint_empty
                    : R.string.profile_expiry_hint_valid;
        expiryText.setText(expiryHint);
    }

    /**
     * Besides the flag, disables the renew button while loading and shows the loading text; each
     * call with true resets that text to the default wording.
     */
    public final void setLoading(boolean v) {
        isLoading = v;
        if (renewButton != null) renewButton.setEnabled(!v);
        if (loadingText != null) {
            loadingText.setVisibility(v ? View.VISIBLE : View.GONE);
            // 重置为默认文案
            if (v) loadingText.setText(R.string.profile_loading);
        }
    }

    /** 显示额度加载占位 */
    public final void showQuotaPlaceholder() {
        // Fixes statusText to a 160 by 28 box scaled through LiveHelpers.scaleDimension with a
        // shimmer background; bindProfile later restores full width.
        ViewGroup.LayoutParams lp = statusText.getLayoutParams();
        lp.width = LiveHelpers.scaleDimension(getResources(), 160f);
        lp.height = LiveHelpers.scaleDimension(getResources(), 28f);
        statusText.setLayoutParams(lp);
        statusText.setBackgroundResource(R.drawable.bg_shimmer_line);
        statusText.setText("");
        expiryText.setVisibility(View.GONE);
    }

    /**
     * Disables the upgrade button and confirm label and locks the dialog during a redeem; dialog
     * must be non-null, since it is used without a check.
     */
    public final void setRedeemBusy(boolean busy, CancelableDialog dialog) {
        isRedeeming = busy;
        if (upgradeButton != null) upgradeButton.setEnabled(!busy);
        if (actionLabel != null) {
            actionLabel.setEnabled(!busy);
            actionLabel.setText(busy ? R.string.btn_submitting : R.string.btn_confirm);
        }
        dialog.setCancelable(!busy);
    }

    /**
     * Same pattern for the submit button, switching between busy and normal submit wording; dialog
     * must be non-null.
     */
    public final void setSubmitBusy(boolean busy, CancelableDialog dialog) {
        isSubmitting = busy;
        if (submitButton != null) {
            submitButton.setEnabled(!busy);
            submitButton.setText(busy ? R.string.btn_submit_busy : R.string.btn_submit);
        }
        dialog.setCancelable(!busy);
    }

    /** busy 时禁用取消按钮与对话框的取消; 无取消标签时切换按钮文案。 */
    public final void setDialogBusy(boolean busy, CancelableDialog dialog, View panel) {
        // panel must contain btn_cancel, cancel_label and carousel, since all three are used
        // without null checks; the carousel is frozen along with the button.
        cancelInProgress = busy;
        TextView cancelBtn = panel.findViewById(R.id.btn_cancel);
        boolean hasCancelLabel = panel.findViewById(R.id.cancel_label).getVisibility() == View.VISIBLE;
        cancelBtn.setEnabled(!busy);
        if (!hasCancelLabel) {
            cancelBtn.setText(busy ? R.string.btn_cancelling : R.string.btn_cancel);
        }
        panel.findViewById(R.id.carousel).setEnabled(!busy);
        dialog.setCancelable(!busy);
    }

    public final void submitCode(CancelableDialog dialog, String code, String token) {
        // isRedeeming blocks a second redeem; setRedeemBusy(true) runs before queuing, so a quick
        // second tap already sees it set.
        if (executor == null || isRedeeming) return;
        int requestId = ++dialogRequestId;
        setRedeemBusy(true, dialog);
        executor.execute(
            new BackgroundTask2(
                this,
                code,
                token,
                requestId,
                dialog,
                4
            )
        );
    }

    public final void showToast(String message) {
        androidx.fragment.app.FragmentActivity a = getActivity();
        // No toast is shown when getActivity() returns null.
        if (a != null) Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
    }

}
