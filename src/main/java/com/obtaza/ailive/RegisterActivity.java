package com.obtaza.ailive;

import app.live.ActionRunnable4;
import app.live.AuthApiClient;
import app.live.CommercialCredentialStore;
import app.live.DeferredTask;
import app.live.EditorActionHandler2;
import app.live.HttpClientFactory;
import app.live.InsetsUtils;
import app.live.LegalLinkTouchListener;
import app.live.LiveHelpers;
import app.live.PendingCredentials;
import app.live.RegisterClickListener;
import app.live.RegisterStepRunnable;
import app.live.SignupLiveTrial;
import app.live.ViewUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Account registration: phone, password and acceptance of the legal pages whose versions come
 * from app-config. A successful registration stores the token and closes with RESULT_OK, so the
 * login screen signs in with it (LoginResultHandler).
 */
public final class RegisterActivity extends AppCompatActivity {
    public static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    public String backendUrl;
    public CommercialCredentialStore credentialStore;
    public AuthApiClient accountApi;
    public OkHttpClient requestClient;
    public ExecutorService executor;
    public PendingCredentials pendingCredentials;
    public boolean agreed;
    public boolean submitting;

    public EditText phoneInput;
    public TextView phoneError;
    public EditText passwordInput;
    public TextView passwordError;
    public TextView agreementText;
    public TextView errorText;
    public TextView submitButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        InsetsUtils.applyTopInset(this, R.id.register_back_button);
        backendUrl = LiveHelpers.resolveBackendBaseUrl(this, getIntent().getStringExtra("com.obtaza.ailive.extra.BACKEND_URL"));
        credentialStore = new CommercialCredentialStore(this);
        requestClient = HttpClientFactory.defaultClient;
        accountApi = new AuthApiClient(requestClient);
        executor = Executors.newSingleThreadExecutor();

        phoneInput = findViewById(R.id.register_phone_input);
        phoneError = findViewById(R.id.register_phone_error);
        passwordInput = findViewById(R.id.register_password_input);
        passwordError = findViewById(R.id.register_password_error);
        agreementText = findViewById(R.id.register_agreement_text);
        errorText = findViewById(R.id.register_error_text);
        submitButton = findViewById(R.id.register_submit_button);
        String prefill = getIntent().getStringExtra("com.obtaza.ailive.extra.PREFILL_PHONE");
        if (prefill != null) {
            phoneInput.setText(prefill);
        }

        // The two links are the marked parts of the agreement text; a tap elsewhere toggles it.
        String terms = getString(R.string.legal_title_terms);
        String privacy = getString(R.string.legal_title_privacy);
        String agreement = getString(R.string.register_agreement, terms, privacy);
        agreementText.setText(agreement);
        int termsStart = agreement.indexOf(terms);
        int privacyStart = agreement.indexOf(privacy);
        agreementText.setOnTouchListener(new LegalLinkTouchListener(this, termsStart, termsStart + terms.length(),
                privacyStart, privacyStart + privacy.length()));

        findViewById(R.id.register_back_button).setOnClickListener(new RegisterClickListener(this, 0));
        findViewById(R.id.register_agreement_check).setOnClickListener(new RegisterClickListener(this, 1));
        findViewById(R.id.register_login_link).setOnClickListener(new RegisterClickListener(this, 2));
        submitButton.setOnClickListener(new RegisterClickListener(this, 3));
        agreementText.setOnClickListener(new RegisterClickListener(this, 4));
        passwordInput.setOnEditorActionListener(new EditorActionHandler2(this, 3));

        setCredentials(null);
        updateAgreementState();
        refreshSubmitButton();
        // The legal versions and the trial offer are loaded at once; submit waits for them.
        executor.execute(new ActionRunnable4(this, 10, null));
    }

    @Override
    public final void onDestroy() {
        if (executor != null) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * fromUser is true for the button. Without the legal versions the config is fetched first,
     * and RegisterStepRunnable calls back with false once it has arrived.
     */
    public final void submit(boolean fromUser) {
        if (submitting || isFinishing() || isDestroyed()) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        phoneError.setVisibility(View.GONE);
        passwordError.setVisibility(View.GONE);
        showError(null, null);
        if (!PHONE_PATTERN.matcher(phone).matches()) {
            showFieldError(phoneInput, phoneError, getString(R.string.register_phone_invalid));
            return;
        }
        if (password.length() < 8) {
            showFieldError(passwordInput, passwordError, getString(R.string.password_too_short));
            return;
        }
        if (!agreed) {
            showError(getString(R.string.register_agreement_required), null);
            return;
        }
        ViewUtils.hideKeyboardForActivity(this);
        submitting = true;
        refreshSubmitButton();
        if (pendingCredentials == null) {
            if (fromUser) {
                executor.execute(new ActionRunnable4(this, 10, new RegisterStepRunnable(this, 1)));
            } else {
                submitting = false;
                refreshSubmitButton();
                showError(getString(R.string.register_config_unavailable), null);
            }
            return;
        }
        executor.execute(new DeferredTask(this, phone, password, pendingCredentials.termsVersion,
                pendingCredentials.privacyVersion, 4));
    }

    public final void setCredentials(PendingCredentials credentials) {
        pendingCredentials = credentials;
        updateCooldownText(findViewById(R.id.register_trial_offer), credentials == null ? null : credentials.cooldown);
    }

    public final void updateAgreementState() {
        ((TextView) findViewById(R.id.register_agreement_check)).setText(agreed ? "\u2611" : "\u2610");
    }

    public final void refreshSubmitButton() {
        submitButton.setEnabled(!submitting);
        submitButton.setText(submitting ? R.string.btn_submitting : R.string.btn_register);
    }

    /** A null message hides the error; extra, when given, is shown on a second line. */
    public final void showError(String message, String extra) {
        String text = message == null ? "" : extra == null ? message : message + "\n" + extra;
        errorText.setText(text);
        errorText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static void showFieldError(EditText input, TextView errorView, String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        input.requestFocus();
    }

    /** Shows the signup trial offer, or hides the view when app-config offers none. */
    public static void updateCooldownText(View view, SignupLiveTrial trial) {
        if (view == null) {
            return;
        }
        if (trial == null) {
            view.setVisibility(View.GONE);
            return;
        }
        ((TextView) view).setText(view.getContext().getString(R.string.register_trial_offer,
                trial.accessDays, trial.durationSeconds / 60L));
        view.setVisibility(View.VISIBLE);
    }
}
