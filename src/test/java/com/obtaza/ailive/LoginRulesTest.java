package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.live.CommercialCredentialStore;

import org.junit.Test;
import org.robolectric.Shadows;

import testing.AppTest;

/** Sign-in's branches: a stored session skips the form, and each refusal keeps the form with its own message. */
public class LoginRulesTest extends AppTest {
    private LoginActivity submit(String phone, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        await(login.loginButton::isEnabled);
        ((EditText) login.findViewById(R.id.login_phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    private static void awaitMessage(LoginActivity login, int res) {
        TextView message = login.findViewById(R.id.login_message);
        await(() -> login.getString(res).equals(message.getText().toString()));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aStoredSessionGoesStraightToMain() throws Exception {
        register("13800000051", "secret123");
        signIn("13800000051", "secret123");
        LoginActivity again = launch(LoginActivity.class, null);
        Intent next = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url(), next.getStringExtra(EXTRA_BACKEND_URL));
        assertNull(again.phoneInput);
    }

    @Test
    public void emptyFieldsAndAnUnreachableServerEachShowTheirMessage() throws Exception {
        awaitMessage(submit("13800000052", ""), R.string.login_fields_required);
        LoginActivity login = launch(LoginActivity.class, null);
        await(login.loginButton::isEnabled);
        backend.stop();
        ((EditText) login.findViewById(R.id.login_phone_input)).setText("13800000052");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("secret123");
        login.findViewById(R.id.login_button).performClick();
        awaitMessage(login, R.string.login_network_error);
        assertEquals("", new CommercialCredentialStore(login).getToken());
    }

    @Test
    public void aDeregisteredAccountShowsTheBannerThatLeadsToRegistration() throws Exception {
        String token = register("13800000053", "secret123");
        call("POST", "api/me/deregistration", token, "{\"password\":\"secret123\"}");
        LoginActivity login = submit("13800000053", "secret123");
        View again = login.findViewById(R.id.login_banner_action);
        await(() -> again.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_banner).getVisibility());
        again.performClick();
        Intent register = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("13800000053", register.getStringExtra("com.obtaza.ailive.extra.PREFILL_PHONE"));
    }

    @Test
    public void aSuspendedAccountShowsTheSuspensionMessage() throws Exception {
        String admin = register("13800000055", "secret123");
        call("POST", "test-only/grant", null, "{\"username\":\"13800000055\",\"distributorSeats\":1}");
        org.json.JSONObject customer = call("POST", "api/distributor/customers", admin, "{\"username\":\"13800000056\",\"days\":0}");
        call("POST", "api/distributor/customers/" + customer.getString("merchantId") + "/status", admin, "{\"status\":\"suspended\"}");
        awaitMessage(submit("13800000056", customer.getString("password")), R.string.account_suspended_message);
    }
}
