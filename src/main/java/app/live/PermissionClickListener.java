/*
 * Click handler for the authorization guide screen, with the button's behaviour selected by the
 * action number. Actions 0 to 5 mark the guide as shown, open the overlay settings, request the
 * microphone, request notifications, ask for a battery-optimization exemption or request
 * everything still missing. Any other action opens the auto-start settings for the activity's
 * romType. Each runtime request uses its own request code for the activity's result callback: 7402
 * for the microphone, 7401 for notifications and 7403 for the combined request.
 */
package app.live;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.obtaza.ailive.AuthorizationGuideActivity;
import com.obtaza.ailive.R;

import java.util.ArrayList;


public final class PermissionClickListener implements View.OnClickListener {
    public final int action; public final AuthorizationGuideActivity activity;
    public PermissionClickListener(AuthorizationGuideActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public void onClick(View v) {
        switch (action) {
            case 0: {
                int guideId = AuthorizationGuideActivity.GUIDE_ID;
                activity.markGuideShown();
                break;
            }
            case 1: { // overlay permission
                int guideId = AuthorizationGuideActivity.GUIDE_ID;
                try {
                    // Opens the overlay permission page for this package. If that page is missing,
                    // it falls back to the app details page with a hint toast, and only if both
                    // are missing does it show the cannot-open toast.
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())));
                        Toast.makeText(activity, R.string.auth_toast_find_float, Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException inner) {
                        Toast.makeText(activity, R.string.auth_toast_cannot_open_settings, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 2: { // mic request
                int guideId = AuthorizationGuideActivity.GUIDE_ID;
                // The grant or denial arrives in the activity's permission callback with code
                // 7402.
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7402);
                break;
            }
            case 3: { // notification request
                int guideId = AuthorizationGuideActivity.GUIDE_ID;
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions
                // just refresh the displayed state. notification_prompted is saved before the
                // dialog opens, so the prompt counts as done whatever the user answers.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.prefs.prefs.edit().putBoolean("notification_prompted", true).apply();
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7401);
                } else activity.refreshPermissionState();
                break;
            }
            case 5: { // all
                int guideId = AuthorizationGuideActivity.GUIDE_ID;
                // Only permissions not yet granted are collected; checkSelfPermission returns 0
                // for granted. For example, on API 33 with the microphone already granted, only
                // POST_NOTIFICATIONS is requested. If nothing is missing, the guide is marked
                // shown without prompting.
                ArrayList<String> needed = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= 33
                        && Build.VERSION.SDK_INT >= 33
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != 0)
                    needed.add(Manifest.permission.POST_NOTIFICATIONS);
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != 0)
                    needed.add(Manifest.permission.RECORD_AUDIO);
                if (!needed.isEmpty()) {
                    if (needed.contains(Manifest.permission.POST_NOTIFICATIONS))
                        activity.prefs.prefs.edit().putBoolean("notification_prompted", true).apply();
                    activity.requestPermissions(needed.toArray(new String[0]), 7403);
                } else activity.markGuideShown();
                break;
            }
            case 4: { // battery exempt
                int guideId = AuthorizationGuideActivity.GUIDE_ID;
                // If the app is already exempt, only the state is refreshed. Otherwise a return
                // value of 3 from the request helper triggers the cannot-open toast.
                if (ActivityHelper.isIgnoringBatteryOptimizations(activity)) activity.refreshPermissionState();
                else { if (ActivityHelper.requestIgnoreBatteryOptimizations(activity) == 3)
                    Toast.makeText(activity, R.string.auth_toast_cannot_open_settings, Toast.LENGTH_LONG).show(); }
                break;
            }
            default: // autostart
                ActivityHelper.openAutoStartSettings(activity, activity.romType);
                break;
        }
    }
}
