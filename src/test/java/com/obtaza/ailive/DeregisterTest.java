package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.live.CommercialCredentialStore;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTest;

/** Deregistering from the profile tab deletes the account and returns to sign-in. */
public class DeregisterTest extends AppTest {
    private DeregisterActivity open(String phone) throws Exception {
        register(phone, "secret123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(phone, "secret123")).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_profile);
        main.currentTabFragment.requireView().findViewById(R.id.btn_logout).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DeregisterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DeregisterActivity.class, intent).setup().get();
    }

    private static void confirm(DeregisterActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.deregister_confirm_input)).setText(password);
        activity.findViewById(R.id.deregister_submit_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.deregister_confirm_submit).performClick();
    }

    @Test
    public void deregisteringClearsTheSessionAndOpensSignInWithTheServersMessage() throws Exception {
        DeregisterActivity activity = open("13800000041");
        confirm(activity, "secret123");
        await(activity::isFinishing);
        Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("账号已注销。", login.getStringExtra("com.obtaza.ailive.extra.FLASH_OK_TEXT"));
        assertEquals("", new CommercialCredentialStore(activity).getToken());
        assertEquals("ACCOUNT_DEREGISTERED", call("POST", "api/auth/login", null,
                "{\"username\":\"13800000041\",\"password\":\"secret123\"}").getJSONObject("error").getString("code"));
    }

    @Test
    public void aWrongPasswordIsShownInlineAndKeepsTheAccount() throws Exception {
        DeregisterActivity activity = open("13800000042");
        confirm(activity, "not-the-password");
        TextView status = activity.findViewById(R.id.deregister_status_text);
        await(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("密码不正确。", status.getText().toString());
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.deregister_submit_button).isEnabled());
        assertFalse(new CommercialCredentialStore(activity).getToken().isEmpty());
    }
}
