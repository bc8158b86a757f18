package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.live.CommercialCredentialStore;
import app.live.LiveSlotsFragment;
import app.live.LiveStatusFragment;
import app.live.ProfileFragment;
import app.live.VoiceSlotsFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTest;

/** The main shell switches its four tabs, confirms a logout, and sends a user without a session back to sign-in. */
public class MainShellTest extends AppTest {
    @Test
    public void theFourTabsSwitchFragmentsAndTheHomeTabShowsItsStatus() throws Exception {
        register("13800000011", "secret1");
        Intent main = signIn("13800000011", "secret1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(activity.currentTabFragment instanceof LiveStatusFragment);
        View status = activity.currentTabFragment.requireView().findViewById(R.id.status_card);
        TextView title = status.findViewById(R.id.status_card_title);
        await(() -> status.getVisibility() == View.VISIBLE && title.getText().length() > 0);
        BottomNavigationView nav = activity.findViewById(R.id.bottomNavigation);
        int[] items = {R.id.nav_voice, R.id.nav_slots, R.id.nav_profile, R.id.nav_status};
        Class<?>[] types = {VoiceSlotsFragment.class, LiveSlotsFragment.class, ProfileFragment.class, LiveStatusFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            Fragment shown = activity.currentTabFragment;
            assertEquals(types[i], shown.getClass());
            assertTrue(shown.isVisible());
        }
    }

    @Test
    public void withoutASessionItOpensSignIn() {
        MainActivity activity = launch(MainActivity.class, null);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url(), next.getStringExtra(EXTRA_BACKEND_URL));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmingLogoutOpensSignInAndTellsTheService() throws Exception {
        register("13800000012", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("13800000012", "secret1")).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_profile);
        main.findViewById(R.id.headerAction).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent service = Shadows.shadowOf(main).getNextStartedService();
        while (service != null && !"com.obtaza.ailive.action.LOGOUT".equals(service.getAction())) {
            service = Shadows.shadowOf(main).getNextStartedService();
        }
        assertNotNull(service);
        assertEquals(url(), service.getStringExtra("backend_url"));
        Intent login = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("com.obtaza.ailive.extra.FORCE_LOGIN_FORM", false));
        assertTrue(main.isFinishing());
        CommercialCredentialStore store = new CommercialCredentialStore(main);
        String token = store.getToken();
        Robolectric.buildService(AssistantForegroundService.class, service).create().startCommand(0, 1);
        // Signed out on the device at once; the token waits as the pending logout until the backend revoked it.
        assertTrue(store.getToken().isEmpty());
        assertEquals(token, store.getPendingLogoutToken());
        await(() -> {
            try {
                return call("GET", "api/me", token, null).has("error");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("TOKEN_INVALID", call("GET", "api/me", token, null).getJSONObject("error").getString("code"));
    }
}
