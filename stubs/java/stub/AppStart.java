/*
 * The start (not a test): runs the app the way its host does, with Robolectric standing in for the
 * Android device (and AndroidKeyStoreStandIn for its key store). It lets Robolectric create the
 * application class the manifest names, starts the backend stand-in (BackendStub) on 127.0.0.1 at the
 * port of the app's built-in backend URL setting (builtin_backend_url), opens the manifest's launcher
 * activity, prints what the first screen shows and writes a picture of it. With -Dstart.phone and
 * -Dstart.password it then signs in as a user would (the account must exist on the stand-in;
 * -Dstart.register=true registers it first) and prints the next screen.
 *
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.obtaza.ailive.R;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = new BackendStub();
        backend.start(HttpUrl.get(app.getString(R.string.builtin_backend_url)).port());
        try {
            System.out.println("Backend stand-in: " + backend.baseUrl());
            System.out.println("Application: " + app.getClass().getName());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity first = open(launch);
            String phone = System.getProperty("start.phone");
            if (phone != null) {
                if (Boolean.getBoolean("start.register")) register(backend, phone, System.getProperty("start.password", ""));
                signIn(first, phone, System.getProperty("start.password", ""));
                Intent next = Shadows.shadowOf(first).getNextStartedActivity();
                if (next != null) open(next);
            }
        } finally {
            backend.stop();
        }
    }

    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // A screen loads from the stand-in on worker threads: its answers are let in before the picture,
        // else a screen still loading (the home tab shows only its spinner then) is pictured.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + type.getSimpleName());
        print(root, 1);
        File picture = new File(System.getProperty("start.pictures", "target/start"), type.getSimpleName() + ".png");
        picture.getParentFile().mkdirs();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
        return activity;
    }

    /** Prints each shown control with its text, indented by depth. */
    static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : (text.getHint() == null ? "" : "(" + text.getHint() + ")");
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            if (!shown.isEmpty() || view instanceof Button || view instanceof EditText) {
                line = view.getClass().getSimpleName() + state + ": " + shown.replace('\n', ' ');
            }
        } else if (view.getContentDescription() != null) {
            line = view.getClass().getSimpleName() + ": " + view.getContentDescription();
        }
        if (line != null) System.out.println("  ".repeat(depth) + line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), line == null ? depth : depth + 1);
        }
    }

    static void register(BackendStub backend, String phone, String password) throws Exception {
        String body = "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\",\"agreementAccepted\":true,"
                + "\"termsVersion\":\"2026-01\",\"privacyVersion\":\"2026-01\",\"client\":{}}";
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(backend.baseUrl() + "/api/auth/register")
                .post(RequestBody.create(body, MediaType.get("application/json"))).build()).execute()) {
            System.out.println("Registered " + phone + " on the stand-in: HTTP " + response.code());
        }
    }

    /** Types the phone and password into the form's first two empty fields and taps its sign-in button. */
    static void signIn(Activity activity, String phone, String password) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<EditText> fields = new ArrayList<>();
        for (View view : views) {
            if (view instanceof EditText && ((EditText) view).getText().length() == 0) fields.add((EditText) view);
        }
        TextView button = activity.findViewById(activity.getResources().getIdentifier("login_button", "id", activity.getPackageName()));
        for (View view : views) {
            if (view instanceof CompoundButton && !((CompoundButton) view).isChecked()) ((CompoundButton) view).setChecked(true);
        }
        fields.get(0).setText(phone);
        fields.get(1).setText(password);
        System.out.println("Signing in as " + phone + " with \"" + button.getText() + "\"");
        button.performClick();
        for (int i = 0; i < 50 && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
