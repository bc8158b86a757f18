package app.live;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import testing.AppTest;

/** The profile's update check asks the backend and shows what it answered: nothing new, then a published release. */
public class ProfileFragmentTest extends AppTest {
    @Test
    public void updateCheckOffersAPublishedReleaseAndOpensItsDownload() throws Exception {
        register("13800050001", "secret1");
        Intent next = signIn("13800050001", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_profile);
        ProfileFragment profile = (ProfileFragment) main.currentTabFragment;
        profile.requireView().findViewById(R.id.btn_renew).performClick();
        View sheet = profile.loadingView;
        await(() -> !profile.isLoading);
        assertEquals("已是最新版本",
                ((TextView) sheet.findViewById(2131362617)).getText().toString());
        assertEquals(View.GONE, sheet.findViewById(2131362613).getVisibility());
        assertEquals(main.getString(R.string.continue_using), ((TextView) sheet.findViewById(2131362614)).getText().toString());
        assertEquals("版本 3.23.0（已是最新版本）", profile.versionText.getText().toString());

        call("POST", "test-only/release", null,
                "{\"versionCode\":112,\"versionName\":\"3.24.0\",\"releaseNotes\":\"修复闪退\",\"downloadUrl\":\"https://dl.example/a.apk\"}");
        profile.requireView().findViewById(R.id.btn_renew).performClick();
        View offer = profile.loadingView;
        await(() -> !profile.isLoading);
        assertEquals(main.getString(R.string.update_available, "3.24.0"), ((TextView) offer.findViewById(2131362617)).getText().toString());
        assertEquals("立即更新", ((TextView) offer.findViewById(2131362613)).getText().toString());
        assertEquals("稍后再说", ((TextView) offer.findViewById(2131362614)).getText().toString());
        offer.findViewById(2131362613).performClick();
        Intent browser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://dl.example/a.apk", browser.getDataString());
    }
}
