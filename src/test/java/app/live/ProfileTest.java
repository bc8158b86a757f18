package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;

/** The profile tab's rows and sheets. */
public class ProfileTest extends AppTest {
    private static final String PHONE = "13800000031";
    private MainActivity main;

    private ProfileFragment openProfile() throws Exception {
        register(PHONE, "secret123");
        grant(PHONE, 30, 7200);
        main = Robolectric.buildActivity(MainActivity.class, signIn(PHONE, "secret123")).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottomNavigation))
                .setSelectedItemId(R.id.nav_profile);
        return (ProfileFragment) main.currentTabFragment;
    }

    private static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(android.R.id.content);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void changingThePasswordSignsInWithTheNewOne() throws Exception {
        ProfileFragment profile = openProfile();
        profile.requireView().findViewById(R.id.btn_upgrade).performClick();
        View sheet = sheet();
        type(sheet, R.id.password_current_input, "secret123");
        type(sheet, R.id.password_new_input, "newsecret456");
        type(sheet, R.id.password_repeat_input, "newsecret456");
        sheet.findViewById(R.id.password_submit_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> !dialog.isShowing());
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(call("POST", "api/auth/login", null, "{\"username\":\"" + PHONE + "\",\"password\":\"newsecret456\"}").has("token"));
    }

    @Test
    public void thePasswordSheetRefusesBadInputAndShowsAWrongCurrentPassword() throws Exception {
        ProfileFragment profile = openProfile();
        profile.requireView().findViewById(R.id.btn_upgrade).performClick();
        View sheet = sheet();
        String[][] cases = {
            {"secret123", "newsecret456", "", "password_fields_required"},
            {"secret123", "short", "short", "password_too_short"},
            {"secret123", "newsecret456", "newsecret457", "password_mismatch"},
            {"secret123", "secret123", "secret123", "password_same_as_current"},
        };
        int[] messages = {R.string.password_fields_required, R.string.password_too_short, R.string.password_mismatch,
            R.string.password_same_as_current};
        for (int i = 0; i < cases.length; i++) {
            type(sheet, R.id.password_current_input, cases[i][0]);
            type(sheet, R.id.password_new_input, cases[i][1]);
            type(sheet, R.id.password_repeat_input, cases[i][2]);
            sheet.findViewById(R.id.password_submit_button).performClick();
            assertEquals(cases[i][3], profile.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        type(sheet, R.id.password_current_input, "not-the-password");
        type(sheet, R.id.password_new_input, "newsecret456");
        type(sheet, R.id.password_repeat_input, "newsecret456");
        sheet.findViewById(R.id.password_submit_button).performClick();
        String refused = profile.getString(R.string.password_current_invalid);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(call("POST", "api/auth/login", null, "{\"username\":\"" + PHONE + "\",\"password\":\"secret123\"}").has("token"));
    }

    @Test
    public void theRowsShowTheAccountAndRenamingUpdatesTheHeaderAndTheServer() throws Exception {
        ProfileFragment profile = openProfile();
        assertEquals("138****0031", ((TextView) profile.requireView().findViewById(R.id.account_text)).getText().toString());
        TextView remaining = profile.requireView().findViewById(R.id.status_text);
        await(() -> "剩余 2:00:00".equals(remaining.getText().toString()));
        TextView header = main.findViewById(R.id.headerTitle);
        assertEquals("商户0031", header.getText().toString());
        profile.requireView().findViewById(R.id.info_row).performClick();
        View sheet = sheet();
        assertEquals("商户0031", ((EditText) sheet.findViewById(R.id.rename_input)).getText().toString());
        type(sheet, R.id.rename_input, "  新店名  ");
        sheet.findViewById(R.id.rename_submit_button).performClick();
        await(() -> "新店名".equals(header.getText().toString()));
        String token = new CommercialCredentialStore(main).getToken();
        assertEquals("新店名", call("GET", "api/me", token, null).getJSONArray("merchants").getJSONObject(0).getString("name"));
    }

    @Test
    public void anActivationCodeIsRefusedWithTheServersMessage() throws Exception {
        ProfileFragment profile = openProfile();
        profile.requireView().findViewById(R.id.support_row).performClick();
        View sheet = sheet();
        sheet.findViewById(R.id.redeem_confirm_button).performClick();
        assertEquals(profile.getString(R.string.redeem_code_required), ShadowToast.getTextOfLatestToast());
        type(sheet, R.id.redeem_code_input, "ABCD-EFGH-JKLM");
        sheet.findViewById(R.id.redeem_confirm_button).performClick();
        TextView status = sheet.findViewById(R.id.registerVerificationStatus);
        await(() -> "激活码无效或已使用。".equals(status.getText().toString()));
        assertEquals(View.GONE, sheet.findViewById(R.id.profile_quota_view).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theContactRowShowsTheServiceWeChatId() throws Exception {
        ProfileFragment profile = openProfile();
        View row = profile.requireView().findViewById(R.id.quota_row);
        await(() -> row.getVisibility() == View.VISIBLE);
        row.performClick();
        View sheet = sheet();
        assertEquals("ailive-service", ((TextView) sheet.findViewById(R.id.coin)).getText().toString());
        // The QR image comes from the backend's contact-qr path.
        await(() -> ((android.widget.ImageView) sheet.findViewById(R.id.qr)).getDrawable() != null);
    }
}
