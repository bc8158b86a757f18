package testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.live.ExitReporter;
import app.live.ExitUncaughtHandler;

import com.obtaza.ailive.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stub.AndroidKeyStoreStandIn;
import stub.BackendStub;

/**
 * Runs each test against a fresh backend stand-in on 127.0.0.1, on the port of the app's built-in backend URL
 * (builtin_backend_url), with the app as the manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String EXTRA_BACKEND_URL = "com.obtaza.ailive.extra.BACKEND_URL";
    protected BackendStub backend;
    protected final OkHttpClient http = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();

    @Before
    public void startBackend() throws Exception {
        AndroidKeyStoreStandIn.install();
        backend = new BackendStub();
        backend.start(HttpUrl.get(RuntimeEnvironment.getApplication().getString(R.string.builtin_backend_url)).port());
    }

    /**
     * Also clears the runtime state a started service leaves process-wide, and the exit reporter and crash handler
     * the app's start installs (its pending flush cancelled), as a new process would.
     */
    @After
    public void stopBackend() throws Exception {
        backend.stop();
        app.live.RuntimeStore.current = null;
        synchronized (ExitReporter.class) {
            if (ExitReporter.instance != null && ExitReporter.instance.flushTask != null) ExitReporter.instance.flushTask.cancel(false);
            ExitReporter.instance = null;
        }
        while (Thread.getDefaultUncaughtExceptionHandler() instanceof ExitUncaughtHandler) {
            Thread.setDefaultUncaughtExceptionHandler(((ExitUncaughtHandler) Thread.getDefaultUncaughtExceptionHandler()).previous);
        }
    }

    protected String url() {
        return backend.baseUrl();
    }

    /** A direct call to the stand-in, for a test's own setup. */
    protected JSONObject call(String method, String path, String token, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(url() + "/" + path);
        if (token != null) request.header("Authorization", "Bearer " + token);
        request.method(method, json == null ? null : RequestBody.create(json, MediaType.get("application/json")));
        try (Response response = http.newCall(request.build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    protected String register(String phone, String password) throws Exception {
        return call("POST", "api/auth/register", null, "{\"username\":\"" + phone + "\",\"password\":\"" + password
                + "\",\"agreementAccepted\":true,\"termsVersion\":\"2026-01\",\"privacyVersion\":\"2026-01\",\"client\":{}}")
                .getString("token");
    }

    /** The stand-in's test-only grant: access days and live seconds, as a distributor's code would give. */
    protected void grant(String phone, long accessDays, long liveSeconds) throws Exception {
        call("POST", "test-only/grant", null, "{\"username\":\"" + phone + "\",\"accessDays\":" + accessDays
                + ",\"liveSeconds\":" + liveSeconds + "}");
    }

    /** Runs the main looper and waits for background work until the condition holds (20 s at most, for slower machines). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            settles();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper's tasks that are due, at most 1000 at a time, so that work which keeps posting more fails
     * the test instead of hanging it: true once none is left (the looper went idle).
     */
    protected static boolean settles() {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
        return looper.isIdle();
    }

    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
        Intent start = intent == null ? new Intent() : intent;
        start.setClassName(RuntimeEnvironment.getApplication(), type.getName());
        start.putExtra(EXTRA_BACKEND_URL, url());
        return Robolectric.buildActivity(type, start).setup().get();
    }

    /** Signs in through the app's own login screen, as a user does, and returns the screen it opens. */
    protected Intent signIn(String phone, String password) throws Exception {
        Activity login = launch(loginActivity(), null);
        await(() -> login.findViewById(R.id.login_button).isEnabled());
        ((EditText) login.findViewById(R.id.login_phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        await(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return Shadows.shadowOf(login).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> loginActivity() throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName("com.obtaza.ailive.LoginActivity");
    }
}
