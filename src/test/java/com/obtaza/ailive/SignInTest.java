package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.live.CommercialCredentialStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTest;

/** Sign-in stores the session and opens the main screen; a wrong password keeps the form with its message. */
public class SignInTest extends AppTest {
    @Test
    public void signInStoresTheSessionAndOpensMain() throws Exception {
        register("13800000001", "secret1");
        Intent next = signIn("13800000001", "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        CommercialCredentialStore store = new CommercialCredentialStore(RuntimeEnvironment.getApplication());
        assertFalse(store.getToken().isEmpty());
        assertTrue(call("GET", "api/me", store.getToken(), null).has("actor"));
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndStoresNothing() throws Exception {
        register("13800000002", "secret1");
        LoginActivity login = launch(LoginActivity.class, null);
        await(login.loginButton::isEnabled);
        ((EditText) login.findViewById(R.id.login_phone_input)).setText("13800000002");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("wrong-password");
        login.findViewById(R.id.login_button).performClick();
        TextView message = login.findViewById(R.id.login_message);
        String expected = login.getString(R.string.login_invalid_credentials);
        await(() -> expected.equals(message.getText().toString()));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());
        assertEquals("", new CommercialCredentialStore(login).getToken());
    }
}
