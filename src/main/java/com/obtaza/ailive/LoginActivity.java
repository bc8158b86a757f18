/*
 * Runs the login screen: on start it either forwards a stored, ready session straight to
 * MainActivity or builds the form and picks one start-up path, which is token login, an error
 * form, or a bootstrap request plus a one-time silent login. User actions, token logins and
 * bootstrap requests run on a single-thread executor, so they execute one after another in
 * submission order. Pending-logout work, the start-up bootstrap and silent login run on a cached
 * pool. Every request reads the backend address from the backend text field through getBackendUrl,
 * so that field must be filled before any request starts. Results come back through helper objects
 * that call the public methods here to switch between the busy state, the login form, the merchant
 * picker, the banner and the next activity.
 */
package com.obtaza.ailive;

import app.live.ActivityHelper;

import app.live.DispatchRunnable2;
import app.live.DispatchTask2;
import app.live.HttpClientFactory;
import app.live.InsetsUtils;
import app.live.FormTextWatcher;
import app.live.RequestBuilder;
import app.live.ViewUtils;
import app.live.ContactQrCache;
import app.live.DeviceProfile;
import app.live.MerchantInfo;
import app.live.AuthApiClient;
import app.live.CommercialCredentialStore;
import app.live.SpanHighlighter;
import app.live.LoginResultHandler;
import app.live.LiveHelpers;
import app.live.LoginTask;
import app.live.LoginClickListener;
import app.live.LoginCallback;
import app.live.EditorActionHandler2;
import app.live.BroadcastResult;
import app.live.UpdateGateCallbacks;

import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LoginActivity extends AppCompatActivity {
    public static final int FLAG_NONE;
    /**
     * Intent extra keys shared with the activities opened from here; the backend URL key is
     * written when MainActivity and RegisterActivity are opened.
     */
    private static final String EXTRA_BACKEND_URL = "com.obtaza.ailive.extra.BACKEND_URL";
    private static final String EXTRA_PREFILL_PHONE = "com.obtaza.ailive.extra.PREFILL_PHONE";
    private static final String EXTRA_SELECT_MERCHANT = "com.obtaza.ailive.extra.SELECT_MERCHANT";
    private static final String EXTRA_FORCE_LOGIN_FORM = "com.obtaza.ailive.extra.FORCE_LOGIN_FORM";
    private static final String EXTRA_LOGIN_REASON_TEXT = "com.obtaza.ailive.extra.LOGIN_REASON_TEXT";
    private static final String EXTRA_FLASH_OK_TEXT = "com.obtaza.ailive.extra.FLASH_OK_TEXT";

    static {
        FLAG_NONE = 0;
    }

    /**
     * Source of the saved token, merchant state and pending-logout token that decide the start-up
     * path in onCreate.
     */
    public CommercialCredentialStore credentialStore;

    public AuthApiClient authApi;

    public OkHttpClient httpClient;

    /**
     * Single thread, so password login, token login and requestBootstrap queue behind each other
     * instead of overlapping.
     */
    public ExecutorService loginExecutor;

    /**
     * Cached pool for start-up work (pending logout, first bootstrap, silent login), so that work
     * does not wait behind the login queue.
     */
    public ExecutorService backgroundExecutor;

    /**
     * Holds the SELECT_MERCHANT extra; together with forceLoginFlag it forces the form path in
     * onCreate.
     */
    public boolean agreedFlag;
    public boolean forceLoginFlag;
    /**
     * Makes startSilentLogin one-shot: a second call shows the form instead of starting another
     * attempt.
     */
    public boolean silentLoginStarted;

    public EditText backendInput;
    public android.view.View backendRow;
    public android.view.View formRow;
    public android.view.View merchantRow;
    public EditText phoneInput;
    public EditText passwordInput;
    public TextView messageView;
    public Spinner merchantSpinner;
    public TextView loginButton;
    public TextView registerButton;
    public TextView helpButton;
    public TextView secondaryButton;
    public android.view.View primaryActionButton;
    public android.view.View bannerView;

    /**
     * Registered in the constructor because registerForActivityResult has to run before the
     * activity is started; the register screen's result goes to LoginResultHandler.
     */
    public final ActivityResultLauncher resultLauncher;
    /**
     * Backing list for the merchant spinner; showMerchantPicker matches a selected merchant
     * against it with indexOf, so equals decides the match.
     */
    public ArrayList merchantItems;

    public LoginActivity() {
        super();
        resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new LoginResultHandler(this)
        );
        merchantItems = new ArrayList();
    }

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialStore = new CommercialCredentialStore(this);
        // Both flags are stored in fields because the bootstrap decision further down reads them
        // again.
        boolean selectMerchant = getIntent().getBooleanExtra(EXTRA_SELECT_MERCHANT, false);
        this.agreedFlag = selectMerchant;
        boolean forceLogin = getIntent().getBooleanExtra(EXTRA_FORCE_LOGIN_FORM, false);
        this.forceLoginFlag = forceLogin;
        boolean showForm = selectMerchant || forceLogin;
        boolean hasNoToken = credentialStore.getToken().isEmpty();
        boolean merchantReady = credentialStore.getMerchant().isReady();
        String backendUrl = LiveHelpers.resolveBackendBaseUrl(this, getIntent().getStringExtra(EXTRA_BACKEND_URL));
        boolean isBlocked = ViewUtils.isAllowedHttpUrl(backendUrl);
        // A stored session can go straight to the main screen
        boolean canSkipLogin = !showForm && isBlocked && !hasNoToken && merchantReady;
        // Example: no flags, a backend that passes the check, token "abc" and a ready merchant
        // skip the form. This returns before setContentView and before the executors exist, which
        // is why onDestroy null-checks them.
        if (canSkipLogin) {
            String skipTarget = LiveHelpers.resolveBackendBaseUrl(this, getIntent().getStringExtra(EXTRA_BACKEND_URL));
            android.content.Intent mainIntent = new android.content.Intent(this, MainActivity.class)
                .addFlags(604045312)
                .putExtra(EXTRA_BACKEND_URL, skipTarget);
            startActivity(mainIntent);
            finish();
            return;
        }

        setContentView(2131558448);
        InsetsUtils.enableEdgeToEdge(this);
        InsetsUtils.applyInsetsPadding(findViewById(2131363255), 47);

        // The client, API wrapper and both executors are created only on the form path, after the
        // early return above.
        httpClient = HttpClientFactory.defaultClient;
        authApi = new AuthApiClient(httpClient);
        loginExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor = Executors.newCachedThreadPool();

        backendRow = findViewById(2131363241);
        formRow = findViewById(2131363240);
        merchantRow = findViewById(2131363253);
        backendInput = findViewById(2131363237);
        phoneInput = findViewById(2131363262);
        passwordInput = findViewById(2131363257);
        messageView = findViewById(2131363260);
        merchantSpinner = findViewById(2131363254);
        loginButton = findViewById(2131363238);
        registerButton = findViewById(2131363239);
        ActivityHelper.focusOnClick(findViewById(2131363261), phoneInput);
        ActivityHelper.focusOnClick(findViewById(2131363256), passwordInput);
        helpButton = findViewById(2131363249);
        secondaryButton = findViewById(2131363259);
        primaryActionButton = findViewById(2131363246);
        bannerView = findViewById(2131363242);

        // With a preset backend the row is hidden but the field still gets the preset text,
        // because getBackendUrl always reads the field.
        String presetBackend = LiveHelpers.defaultBackendUrl(this);
        if (presetBackend.isEmpty()) {
            backendRow.setVisibility(android.view.View.VISIBLE);
            String intentUrl = getIntent().getStringExtra(EXTRA_BACKEND_URL);
            backendInput.setText(intentUrl != null ? intentUrl : "");
        } else {
            backendRow.setVisibility(android.view.View.GONE);
            backendInput.setText(presetBackend);
        }

        // Each button gets its own listener instance, told apart by the numeric selector passed
        // in.
        loginButton.setOnClickListener(new LoginClickListener(this, 0));
        registerButton.setOnClickListener(new LoginClickListener(this, 4));
        ViewUtils.tagEditTextOwner(loginButton, phoneInput);
        ViewUtils.tagEditTextOwner(loginButton, passwordInput);
        passwordInput.setOnEditorActionListener(new EditorActionHandler2(this, 2));
        helpButton.setOnClickListener(new LoginClickListener(this, 2));
        primaryActionButton.setOnClickListener(new LoginClickListener(this, 3));
        secondaryButton.setOnClickListener(new LoginClickListener(this, 1));
        // Help and primary actions start visible only if a cache entry for this backend already
        // exists; loadAsync then refreshes them through LoginResultHandler.
        setActionsVisible(ContactQrCache.findEntry(getBackendUrl()) != null);
        String backendUrlCheck = getBackendUrl();
        if (ViewUtils.isAllowedHttpUrl(backendUrlCheck)) {
            ContactQrCache.loadAsync(this, backendUrlCheck, new LoginResultHandler(this));
        }

        FormTextWatcher watcher = new FormTextWatcher(4, this);
        phoneInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);

        String flashMessage = getIntent().getStringExtra(EXTRA_FLASH_OK_TEXT);
        if (flashMessage != null && !flashMessage.trim().isEmpty()) {
            showBanner(findViewById(android.R.id.content), true, flashMessage.trim());
        }

        String backend = getBackendUrl();
        // A backend that fails isAllowedHttpUrl stops setup here: no pending logout, bootstrap or
        // token login is started.
        if (!ViewUtils.isAllowedHttpUrl(backend)) {
            showLoginForm(getString(2131886765));
            return;
        }

        // A leftover logout token is sent off in the background and does not block the rest of
        // start-up.
        String pendingToken = credentialStore.getPendingLogoutToken();
        String pendingBackend = getBackendUrl();
        if (!pendingToken.isEmpty() && !pendingBackend.isEmpty()) {
            backgroundExecutor.execute(new LoginTask(this, pendingBackend, pendingToken, 0));
        }

        boolean bootstrapShowForm = this.agreedFlag || this.forceLoginFlag;
        boolean bootstrapNoToken = credentialStore.getToken().isEmpty();
        credentialStore.getMerchant().isReady();
        boolean bootstrapNoPending = credentialStore.getPendingLogoutToken().isEmpty();
        // Example: forced form with token "abc" gives a token login, showing any reason text
        // first. A pending logout with no token gives showLoginError. No flags, no token and no
        // pending logout give the bootstrap plus silent-login branch.
        if (bootstrapShowForm || !bootstrapNoToken || !bootstrapNoPending) {
            String loginReason = getIntent().getStringExtra(EXTRA_LOGIN_REASON_TEXT);
            String cachedToken = credentialStore.getToken();
            if (!cachedToken.isEmpty()) {
                if (loginReason != null && !loginReason.isEmpty()) {
                    showMessage(loginReason);
                }
                loginWithToken(cachedToken);
                return;
            }
            showLoginError(loginReason != null && !loginReason.isEmpty() ? loginReason : "");
        } else {
            // The start-up bootstrap goes on the background pool with callback mode 0, while
            // requestBootstrap uses the login queue with mode 1.
            new RequestBuilder(this, httpClient, backend).submit(backgroundExecutor, new LoginCallback(this, 0));
            startSilentLogin();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Allow the mandatory update screen to be shown again
        synchronized (UpdateGateCallbacks.class) {
            UpdateGateCallbacks.gateShown = false;
            UpdateGateCallbacks.lastGateTime = 0L;
        }
    }

    /**
     * shutdownNow interrupts running tasks; loginWithToken and startSilentLogin check isShutdown,
     * so later callbacks cannot queue new work.
     */
    @Override
    public final void onDestroy() {
        if (loginExecutor != null) {
            loginExecutor.shutdownNow();
        }
        if (backgroundExecutor != null) {
            backgroundExecutor.shutdownNow();
        }
        ActivityHelper.shutdownClient(httpClient);
        super.onDestroy();
    }

    /**
     * Shows busy text, schedules a device sync for the current backend and queues the bootstrap on
     * the login executor behind any running login.
     */
    public final void requestBootstrap() {
        setBusy(getString(2131887752), true);
        String currentBackend = getBackendUrl();
        DeviceProfile.getInstance(this).scheduleSync(currentBackend);
        new RequestBuilder(this, httpClient, currentBackend).submit(loginExecutor, new LoginCallback(this, 1));
    }

    public final void hideBanner() {
        if (bannerView != null) {
            bannerView.setVisibility(android.view.View.GONE);
            bannerView.setOnClickListener(null);
            bannerView.setClickable(false);
            findViewById(2131363243).setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Checks run in order: the backend first, then the fields. The phone is trimmed but the
     * password is not, so a password of one space still submits, while a phone of "  " gets the
     * empty-field message.
     */
    public final void submitLogin() {
        String backend = getBackendUrl();
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (!ViewUtils.isAllowedHttpUrl(backend)) {
            showLoginForm(getString(2131886765));
        } else if (phone.isEmpty() || password.isEmpty()) {
            showLoginForm(getString(2131886767));
        } else {
            setBusy(getString(2131886770), true);
            loginExecutor.execute(new DispatchTask2(this, backend, phone, password, 15));
        }
    }

    /**
     * Does nothing once the activity is finishing or its executor is shut down, because callbacks
     * can arrive after onDestroy.
     */
    public final void loginWithToken(String capturedToken) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loginExecutor == null || loginExecutor.isShutdown()) {
            return;
        }
        String loginBackend = getBackendUrl();
        setBusy(getString(2131886746), true);
        loginExecutor.execute(new LoginTask(this, loginBackend, capturedToken, 1));
    }

    /**
     * A trimmed phone is added only when it is non-blank; otherwise the register screen opens with
     * just the backend URL.
     */
    public final void openRegister(String prefillPhone) {
        ViewUtils.hideKeyboardForActivity(this);
        android.content.Intent registerIntent = new android.content.Intent(this, RegisterActivity.class)
            .putExtra(EXTRA_BACKEND_URL, getBackendUrl());
        if (prefillPhone != null && !prefillPhone.trim().isEmpty()) {
            registerIntent.putExtra(EXTRA_PREFILL_PHONE, prefillPhone.trim());
        }
        resultLauncher.launch(registerIntent);
    }

    /**
     * Reads the field text on every call, so a URL the user edits applies to the next request.
     */
    public final String getBackendUrl() {
        String rawUrl = backendInput.getText().toString();
        return LiveHelpers.resolveBackendBaseUrl(this, rawUrl);
    }

    /**
     * Only the login, secondary and register buttons are toggled; the help and primary action
     * views stay as they are.
     */
    public final void setBusy(String text, boolean disabled) {
        loginButton.setEnabled(!disabled);
        secondaryButton.setEnabled(!disabled);
        registerButton.setEnabled(!disabled);
        showMessage(text);
    }

    /**
     * A null text is treated as empty, and empty text hides the message view instead of leaving a
     * blank line.
     */
    public final void showMessage(String text) {
        if (text == null) {
            text = "";
        }
        messageView.setText(text);
        messageView.setVisibility(text.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    /**
     * Re-enables the buttons, clears both inputs and switches from the merchant row to the form
     * row.
     */
    public final void showLoginForm(String message) {
        setBusy(message, false);
        passwordInput.setText("");
        phoneInput.setText("");
        formRow.setVisibility(android.view.View.VISIBLE);
        merchantRow.setVisibility(android.view.View.GONE);
    }

    /**
     * Only this exact string is handled differently: the form is shown with no message line, and
     * the failure-style banner shows the composed two-part text instead.
     */
    public final void showLoginError(String message) {
        if ("这个账号已经注销了。还想用的话，重新注册一个。".equals(message)) {
            showLoginForm("");
            CharSequence msg = buildDeactivatedMessage(this);
            showBanner(findViewById(android.R.id.content), false, msg);
            return;
        }
        showLoginForm(message != null ? message : "");
    }

    /**
     * A non-blank LOGIN_REASON_TEXT extra, trimmed, wins over the formatted resource text that
     * includes the given reason.
     */
    public final void showMerchantPicker(String reason, MerchantInfo selectedMerchant) {
        String customReason = getIntent().getStringExtra(EXTRA_LOGIN_REASON_TEXT);
        String messageText = (customReason != null && !customReason.trim().isEmpty())
            ? customReason.trim()
            : getString(2131886761, reason);
        setBusy(messageText, false);
        formRow.setVisibility(android.view.View.GONE);
        merchantRow.setVisibility(android.view.View.VISIBLE);

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, merchantItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        merchantSpinner.setAdapter(adapter);

        // A merchant that is null or not in merchantItems leaves the spinner at its default
        // position.
        if (selectedMerchant != null) {
            int selectedIndex = merchantItems.indexOf(selectedMerchant);
            if (selectedIndex >= 0) {
                merchantSpinner.setSelection(selectedIndex);
            }
        }
    }

    /**
     * The login button's top margin switches between two dimensions so the layout adjusts when the
     * action views come and go.
     */
    public final void setActionsVisible(boolean visible) {
        int visibility = visible ? android.view.View.VISIBLE : android.view.View.GONE;
        helpButton.setVisibility(visibility);
        primaryActionButton.setVisibility(visibility);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
        int topMargin = getResources().getDimensionPixelSize(
            visible ? 2131165311 : 2131166779
        );
        // setLayoutParams is called only when the margin actually changes, so no layout pass is
        // requested for an equal value.
        if (params.topMargin != topMargin) {
            params.topMargin = topMargin;
            loginButton.setLayoutParams(params);
        }
    }

    /**
     * Token, epoch and backend are read here and passed to the task, so it works with the values
     * from the moment it was requested.
     */
    public final void startSilentLogin() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            return;
        }
        // The flag is set before the task is queued, so a repeated call shows the form even while
        // the first attempt is still running.
        if (silentLoginStarted) {
            showLoginForm(getString(2131886768));
            return;
        }
        silentLoginStarted = true;
        String savedToken = credentialStore.getToken();
        long currentEpoch = CommercialCredentialStore.tokenEpoch.get();
        String backendUrl = getBackendUrl();
        setBusy(getString(2131886772), true);
        formRow.setVisibility(android.view.View.GONE);
        merchantRow.setVisibility(android.view.View.GONE);
        backgroundExecutor.execute(new DispatchRunnable2(this, backendUrl, savedToken, currentEpoch, 2));
    }

    /**
     * Static so it can style any content view that has these child ids: the success flag picks the
     * background, icon and text color together, and the banner's sibling view is hidden.
     */
    public static void showBanner(android.view.View contentView, boolean isSuccess, CharSequence text) {
        android.view.View frameLayout = contentView.findViewById(2131363242);
        TextView bannerText = contentView.findViewById(2131363245);
        int drawableRes = isSuccess ? 2131231175 : 2131231176;
        frameLayout.setBackgroundResource(drawableRes);
        ImageView icon = contentView.findViewById(2131363244);
        int iconRes = isSuccess ? 2131231173 : 2131231174;
        icon.setImageResource(iconRes);
        int textColor = isSuccess ? 2131100586 : 2131100591;
        bannerText.setTextColor(contentView.getContext().getColor(textColor));
        bannerText.setText(text);
        contentView.findViewById(2131363243).setVisibility(android.view.View.GONE);
        frameLayout.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * Joins the two strings and passes the first part as the sequence to highlight within the
     * joined text.
     */
    public static CharSequence buildDeactivatedMessage(Context context) {
        String cancelledText = context.getString(2131886199);
        String contactText = context.getString(2131886200);
        String fullText = cancelledText + contactText;
        return SpanHighlighter.boldSequences(fullText, cancelledText);
    }

    /**
     * Uses the backend from the text field, not from the intent extra as the start-up skip path
     * does.
     */
    public static void openMainAndFinish(LoginActivity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class).addFlags(603979776)
                .putExtra(EXTRA_BACKEND_URL, activity.getBackendUrl()));
        activity.finish();
    }

    /**
     * Returns false and clears the busy state when the gate check is not acquired. Otherwise it
     * opens the update screen with the four update fields and finishes; onResume resets the gate
     * fields so this can happen again.
     */
    public static boolean openMandatoryUpdate(LoginActivity activity, BroadcastResult update) {
        if (!UpdateGateCallbacks.tryAcquireCheck()) {
            activity.setBusy("", false);
            return false;
        }
        activity.startActivity(new Intent(activity, MandatoryUpdateActivity.class)
                .putExtra("version_name", update.versionName)
                .putExtra("version_code", update.versionCode)
                .putExtra("notes", update.releaseNotes)
                .putExtra("download_url", update.downloadUrl));
        activity.finish();
        return true;
    }

}
