package com.obtaza.ailive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import testing.AppTest;

/** The first-run permission guide, opened by the main screen until "done" records it as shown. */
public class AuthorizationGuideActivityTest extends AppTest {
    static SharedPreferences shell() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("assistant_shell_preferences", 0);
    }

    @Test
    public void mainScreenOpensTheGuideUntilDoneMarksItShown() throws Exception {
        register("13800004001", "secret1");
        Intent next = signIn("13800004001", "secret1");
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null
                && AuthorizationGuideActivity.class.getName().equals(
                        Shadows.shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));

        AuthorizationGuideActivity guide = launch(AuthorizationGuideActivity.class, null);
        assertEquals(View.VISIBLE, guide.micOffLabel.getVisibility());
        guide.findViewById(R.id.done_button).performClick();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(guide).getLastRequestedPermission();
        assertEquals(7403, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);
        assertFalse(shell().getBoolean("first_run_guide_shown", false));

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        guide.onRequestPermissionsResult(7403, request.requestedPermissions, new int[] {0, 0});
        assertTrue(shell().getBoolean("first_run_guide_shown", false));
        assertTrue(guide.isFinishing());
        assertEquals(View.VISIBLE, guide.micOnLabel.getVisibility());
    }

    @Test
    public void onlyTheCombinedRequestClosesTheGuideAndGrantedPermissionsCloseAtOnce() {
        AuthorizationGuideActivity guide = launch(AuthorizationGuideActivity.class, null);
        guide.onRequestPermissionsResult(7402, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        assertFalse(guide.isFinishing());
        assertFalse(shell().getBoolean("first_run_guide_shown", false));

        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        guide.findViewById(R.id.done_button).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(shell().getBoolean("first_run_guide_shown", false));
    }
}
