package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.live.CommercialCredentialStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import testing.AppTest;

/** Registering from the sign-in screen creates the account and comes back signed in. */
public class RegisterTest extends AppTest {
    private Intent started;

    private RegisterActivity open(LoginActivity login) {
        login.findViewById(R.id.login_register_button).performClick();
        Intent intent = started = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static void fill(RegisterActivity register, String phone, String password, boolean agree) {
        ((EditText) register.findViewById(R.id.register_phone_input)).setText(phone);
        ((EditText) register.findViewById(R.id.register_password_input)).setText(password);
        if (agree) register.findViewById(R.id.register_agreement_check).performClick();
        register.findViewById(R.id.register_submit_button).performClick();
    }

    @Test
    public void registeringReturnsToSignInAndSignsIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        RegisterActivity register = open(login);
        await(() -> register.pendingCredentials != null);
        fill(register, "13800000021", "secret123", true);
        await(register::isFinishing);
        ShadowActivity shadowRegister = Shadows.shadowOf(register);
        assertEquals(Activity.RESULT_OK, shadowRegister.getResultCode());
        assertTrue(call("POST", "api/auth/login", null, "{\"username\":\"13800000021\",\"password\":\"secret123\"}").has("token"));
        ShadowActivity shadowLogin = Shadows.shadowOf(login);
        shadowLogin.receiveResult(started, Activity.RESULT_OK, null);
        await(() -> shadowLogin.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowLogin.getNextStartedActivity().getComponent().getClassName());
        assertFalse(new CommercialCredentialStore(login).getToken().isEmpty());
    }

    @Test
    public void theFormRefusesABadPhoneAShortPasswordAndNoAgreementBeforeAnyCall() throws Exception {
        RegisterActivity register = open(launch(LoginActivity.class, null));
        TextView phoneError = register.findViewById(R.id.register_phone_error);
        fill(register, "23800000022", "secret123", false);
        assertEquals(register.getString(R.string.register_phone_invalid), phoneError.getText().toString());
        fill(register, "1380000002", "secret123", false);
        assertEquals(View.VISIBLE, phoneError.getVisibility());
        fill(register, "13800000022", "short12", false);
        assertEquals(View.GONE, phoneError.getVisibility());
        assertEquals(register.getString(R.string.password_too_short),
                ((TextView) register.findViewById(R.id.register_password_error)).getText().toString());
        fill(register, "13800000022", "secret123", false);
        assertEquals(register.getString(R.string.register_agreement_required),
                ((TextView) register.findViewById(R.id.register_error_text)).getText().toString());
        assertFalse(register.isFinishing());
        assertTrue(call("POST", "api/auth/login", null, "{\"username\":\"13800000022\",\"password\":\"secret123\"}").has("error"));
    }

    @Test
    public void aTakenPhoneShowsTheServersMessageAtThePhoneField() throws Exception {
        register("13800000023", "secret123");
        RegisterActivity register = open(launch(LoginActivity.class, null));
        await(() -> register.pendingCredentials != null);
        fill(register, "13800000023", "other-secret", true);
        TextView phoneError = register.findViewById(R.id.register_phone_error);
        await(() -> phoneError.getVisibility() == View.VISIBLE);
        assertEquals("该手机号已注册。", phoneError.getText().toString());
        assertFalse(register.isFinishing());
    }
}
