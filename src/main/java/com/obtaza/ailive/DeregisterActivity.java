/*
 * Runs the deregistration screen for the signed-in merchant. onCreate builds the HTTP client, a
 * single-thread executor and API clients, and reads the merchant credentials. When they are ready,
 * it opens the draft store and a profile key so a cached quota can be shown before PlaybackTask3
 * runs on the executor. onResume recomputes liveSession from the session-recovery status, which
 * shows the quota card and blocks submission. The submit button is enabled only with non-empty
 * confirmation text, no live session and no submission in flight. submitDeregistration hands the
 * text to a DispatchRunnable on the same executor, and onDestroy shuts down the executor and the
 * client.
 */
package com.obtaza.ailive;

import app.live.ActivityHelper;

import app.dispatch.DispatchRunnable;

import app.live.HttpClientFactory;
import app.live.InsetsUtils;
import app.live.FormTextWatcher;
import app.live.CacheStore;
import app.live.DistributorInfo;
import app.live.MerchantQuotaClient;
import app.live.RequestBuilder;
import app.live.MessageText;
import app.live.DeregisterClickListener;
import app.live.RuntimeStore;
import app.live.ViewUtils;
import app.live.DraftRecoveryStore;
import app.live.ApiClient;
import app.live.CommercialCredentialStore;
import app.live.SubscriptionStatus;
import app.live.FileCacheEntry;
import app.live.SpanHighlighter;
import app.live.LiveHelpers;
import app.live.EditorActionHandler2;
import app.live.PlaybackTask3;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DeregisterActivity extends AppCompatActivity {
    public static final int DEFAULT_MODE = 0;
    public CommercialCredentialStore accountStore;
    public RequestBuilder authInfo;
    public String backendUrl = "";
    public OkHttpClient session;
    public ExecutorService backgroundExecutor;
    public ApiClient apiClient;
    public MerchantQuotaClient quotaMapper;
    public DraftRecoveryStore storage;
    public MessageText profileKey;
    /**
     * -1 marks an unknown remaining time; bindQuotaCard shows the placeholder for any negative
     * value.
     */
    public long expiresAt = -1L;

    public View bannerView;
    public TextView bannerText;
    public EditText confirmInput;
    public View quotaPanel;
    public TextView submitButton;

    /**
     * Set in onResume; while true the quota card is visible and submission is disabled.
     */
    public boolean liveSession;
    public boolean submitting;
    public boolean deregistered;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deregister);
        InsetsUtils.applyActivityInsets(this, R.id.deregister_summary_scroll, R.id.deregister_bottom_bar);
        backendUrl = LiveHelpers.resolveBackendBaseUrl(
                this,
                getIntent().getStringExtra("com.obtaza.ailive.extra.BACKEND_URL")
        );
        session = HttpClientFactory.defaultClient;
        // One worker thread, so the quota load queued in onCreate and a later deregistration run
        // one at a time, in the order they were queued.
        backgroundExecutor = Executors.newSingleThreadExecutor();
        apiClient = new ApiClient(session);
        quotaMapper = new MerchantQuotaClient(session);
        accountStore = new CommercialCredentialStore(this);
        authInfo = accountStore.getMerchant();
        // storage and profileKey stay null unless credentials are ready, and the cached-quota
        // block checks both before use.
        if (authInfo.isReady()) {
            storage = DraftRecoveryStore.getInstance(this);
            profileKey = new MessageText(backendUrl, accountStore.getUsername(), (String) authInfo.method);
        }

        confirmInput = (EditText) findViewById(R.id.deregister_confirm_input);
        bannerView = findViewById(R.id.deregister_status_banner);
        bannerText = (TextView) findViewById(R.id.deregister_status_text);
        submitButton = (TextView) findViewById(R.id.deregister_submit_button);
        quotaPanel = findViewById(R.id.deregister_quota_card);

        ActivityHelper.focusOnClick(bannerView, confirmInput);
        findViewById(R.id.deregister_cancel_button).setOnClickListener(new DeregisterClickListener(this, 0));
        submitButton.setOnClickListener(new DeregisterClickListener(this, 1));
        confirmInput.addTextChangedListener(new FormTextWatcher(3, this));
        confirmInput.setOnEditorActionListener(new EditorActionHandler2(this, 1));

        View summaryCard = findViewById(R.id.deregister_summary_scroll);
        Context context = summaryCard.getContext();
        ((TextView) summaryCard.findViewById(R.id.deregister_monthly_price))
                .setText(SpanHighlighter.boldSequences(
                        context.getString(R.string.deregister_monthly_price),
                        context.getString(R.string.deregister_monthly_price_emphasis)
                ));
        bindSummaryItems(summaryCard);
        bindSummaryAccount(summaryCard);
        // Start from placeholders: -1 and null make both quota lines show the placeholder text.
        bindQuotaCard(summaryCard, -1L, null);

        // Show the cached quota until the fresh one is loaded.
        if (storage != null && profileKey != null) {
            // The cache entry's key holds the JSON text that parseQuota turns into the quota and
            // the subscription status.
            DistributorInfo cache = storage.readCache(profileKey, "profile.quota.v1");
            if (cache != null) {
                try {
                    FileCacheEntry parsed = MerchantQuotaClient.parseQuota(new JSONObject(cache.key));
                    CacheStore quota = (CacheStore) parsed.target;
                    SubscriptionStatus state = (SubscriptionStatus) parsed.detail;
                    // A missing quota object keeps -1, so the remaining time stays on the
                    // placeholder while the renewal line can still use the state.
                    expiresAt = quota == null ? -1L : quota.availableSeconds;
                    bindQuotaCard(findViewById(R.id.deregister_summary_scroll), expiresAt, state);
                } catch (Exception ignored) {
                    // Keep the placeholder values.
                }
            }
        }

        // Runs only with ready credentials and a live executor; the task receives authInfo.method,
        // the token and code 16.
        if (authInfo.isReady() && backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.execute(new PlaybackTask3(
                    this,
                    (String) authInfo.method,
                    accountStore.getToken(),
                    16
            ));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A session with status 1 or 10 does not block deregistration.
        boolean active = false;
        if (authInfo.isReady()) {
            RuntimeStore runtime = new RuntimeStore(this);
            // Runs on each resume, so returning to the screen re-checks the session; without ready
            // credentials active stays false and the session does not block submission.
            int status = LiveHelpers.checkSessionRecovery(runtime, backendUrl, (String) authInfo.method, accountStore.getToken()).code;
            active = status != 1 && status != 10;
        }
        liveSession = active;
        quotaPanel.setVisibility(liveSession ? View.VISIBLE : View.GONE);
        updateSubmitButton();
    }

    @Override
    public final void onDestroy() {
        if (backgroundExecutor != null) {
            // shutdownNow drops queued tasks and interrupts the running one; afterwards
            // submitDeregistration returns early because isShutdown is true.
            backgroundExecutor.shutdownNow();
        }
        ActivityHelper.shutdownClient(session);
        super.onDestroy();
    }

    // Show the remaining time and the subscription state or its expiry.
    public static void bindQuotaCard(View summaryCard, long expiresAt, SubscriptionStatus quota) {
        ((TextView) summaryCard.findViewById(R.id.deregister_quota_left))
                .setText(expiresAt < 0L
                        ? summaryCard.getContext().getString(R.string.merchant_quota_value_placeholder)
                        : LiveHelpers.formatHms(expiresAt));
        Context context = summaryCard.getContext();
        String renewalText;
        // Order matters: isNotActivated is checked before the pending_first_login state, so a
        // status that is both shows the not-activated text; any other status shows the formatted
        // expiry, or the placeholder when formatting gives null or empty.
        if (quota == null) {
            renewalText = context.getString(R.string.merchant_quota_value_placeholder);
        } else if (quota.isNotActivated()) {
            renewalText = context.getString(R.string.merchant_status_not_activated);
        } else if ("pending_first_login".equals(quota.state)) {
            renewalText = context.getString(R.string.merchant_status_pending);
        } else {
            String formatted = SubscriptionStatus.formatDateTime(quota.expiresAt);
            renewalText = formatted != null && !formatted.isEmpty()
                    ? formatted
                    : context.getString(R.string.merchant_quota_value_placeholder);
        }
        ((TextView) summaryCard.findViewById(R.id.deregister_quota_expiry)).setText(renewalText);
    }

    private void bindSummaryItems(View summaryCard) {
        Context context = summaryCard.getContext();
        LinearLayout summaryList = (LinearLayout) summaryCard.findViewById(R.id.deregister_summary_list);
        // Cleared first so calling this again rebuilds the five rows instead of appending more.
        summaryList.removeAllViews();

        // Each pair is a label string and a string bolded inside that label; a zero second id
        // marks the remaining-time row, drawn in warning red with no bolding.
        int[][] labelPairs = new int[][]{
                {R.string.deregister_summary_service_label, R.string.deregister_summary_service_value},
                {R.string.deregister_summary_cycle_label, R.string.deregister_summary_cycle_value},
                {R.string.deregister_summary_agreement_label, R.string.deregister_summary_agreement_value},
                {R.string.deregister_summary_modify_label, R.string.deregister_summary_modify_value},
                {R.string.deregister_summary_remaining_label, 0}
        };

        LayoutInflater inflater = LayoutInflater.from(context);
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.space_12);
        for (int i = 0; i < labelPairs.length; i++) {
            // Inflating with the list as parent but not attached gives LinearLayout.LayoutParams,
            // which the margin code below casts to.
            View itemView = inflater.inflate(R.layout.item_deregister_summary, summaryList, false);
            TextView label = (TextView) itemView.findViewById(R.id.summary_label);
            TextView value = (TextView) itemView.findViewById(R.id.summary_value);
            String left = context.getString(labelPairs[i][0]);
            if (labelPairs[i][1] != 0) {
                label.setText(SpanHighlighter.boldSequences(left, context.getString(labelPairs[i][1])));
            } else {
                label.setText(left);
                int warningRed = context.getColor(R.color.red_warning);
                label.setTextColor(warningRed);
                value.setTextColor(warningRed);
            }
            // Only rows after the first get the space_12 top margin, so there are gaps between
            // rows but none above the first.
            if (i > 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                params.topMargin = spacing;
                itemView.setLayoutParams(params);
            }
            summaryList.addView(itemView);
        }
    }

    private void bindSummaryAccount(View summaryCard) {
        String backendLabel = (String) authInfo.url;
        String phoneLabel = ViewUtils.maskPhone(accountStore.getUsername());
        // A null or blank backend label shows the no-live-url text instead.
        CharSequence url = backendLabel == null ? "" : backendLabel.trim();
        ((TextView) summaryCard.findViewById(R.id.deregister_current_website))
                .setText(url.length() == 0
                        ? summaryCard.getContext().getString(R.string.channel_onboard_no_live_url)
                        : url);
        TextView phoneView = (TextView) summaryCard.findViewById(R.id.deregister_current_phone);
        CharSequence phone = phoneLabel == null ? "" : phoneLabel;
        phoneView.setText(phone);
        // A null masked phone becomes empty and hides the view.
        phoneView.setVisibility(phone.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public final void updateSubmitButton() {
        boolean hasText = confirmInput.getText() != null && confirmInput.getText().length() > 0;
        // For example, text "x" with no live session and nothing submitting enables the button;
        // clearing the text, a live session or an in-flight submit each disables it.
        boolean enabled = hasText && !liveSession && !submitting;
        submitButton.setEnabled(enabled);
        submitButton.setText(submitting
                ? R.string.deregister_status_submitting
                : R.string.deregister_submit_button);
    }

    public final void showStatusBanner(String message) {
        // An empty message hides the status text.
        boolean hasErrorMessage = message != null && !message.isEmpty();
        // A non-empty message is treated as an error, with the error background and visible text;
        // null or empty switches to the success background.
        bannerView.setBackgroundResource(hasErrorMessage ? R.drawable.bg_field_error : R.drawable.bg_field_success);
        bannerText.setText(hasErrorMessage ? message : "");
        bannerText.setVisibility(hasErrorMessage ? View.VISIBLE : View.GONE);
    }

    public final void submitDeregistration() {
        // Guards against double submission and against posting to an executor already shut down in
        // onDestroy.
        if (submitting || backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            return;
        }
        // The text is read on the calling thread and passed to the task; submitting is set and the
        // button refreshed before queueing, so the button is disabled at once.
        String confirmationText = confirmInput.getText() == null ? "" : confirmInput.getText().toString();
        submitting = true;
        updateSubmitButton();
        backgroundExecutor.execute(new DispatchRunnable(
                this,
                14,
                confirmationText
        ));
    }

}
