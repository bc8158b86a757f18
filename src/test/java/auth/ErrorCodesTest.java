package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.live.ApiException3;
import app.live.AuthApiClient;
import app.live.CommercialCredentialStore;
import app.live.HttpClientFactory;
import app.live.RetryDecision;

import com.obtaza.ailive.LoginActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTest;

/** A 401 resumes the device session once and retries; a second 401 or a revoked session forces the login. */
public class ErrorCodesTest extends AppTest {
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** A call the app makes with its stored token, and the app's handling of its failure, off the main thread. */
    int failAndHandle(CommercialCredentialStore store, Runnable retry) throws Exception {
        String token = store.getToken();
        Future<Integer> outcome = worker.submit(() -> {
            try {
                new AuthApiClient(HttpClientFactory.defaultClient).fetchAccount(url(), token);
                return -1;
            } catch (ApiException3 e) {
                return ErrorCodes.handleAuthFailure(RuntimeEnvironment.getApplication(), store, url(), e, token, retry, null);
            }
        });
        await(outcome::isDone);
        return outcome.get();
    }

    @Test
    public void revokedTokenIsResumedOnceThenARepeated401ForcesLogin() throws Exception {
        register("13800040001", "secret1");
        signIn("13800040001", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        CommercialCredentialStore store = new CommercialCredentialStore(app);
        String first = store.getToken();
        call("POST", "api/auth/rotate", first, "{}"); // the backend drops the stored token
        AtomicBoolean retried = new AtomicBoolean();

        assertEquals(1, failAndHandle(store, () -> retried.set(true)));
        await(retried::get);
        String resumed = store.getToken();
        assertNotEquals(first, resumed);
        assertEquals(200, http.newCall(new okhttp3.Request.Builder().url(url() + "/api/me")
                .header("Authorization", "Bearer " + resumed).build()).execute().code());

        call("POST", "api/auth/rotate", resumed, "{}");
        assertEquals(3, failAndHandle(store, () -> { }));
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent login = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("com.obtaza.ailive.extra.FORCE_LOGIN_FORM", false));
        assertEquals("", store.getToken());
    }

    @Test
    public void revokedSessionsAndResume401sForceLoginWhileOtherFailuresStaySoft() {
        RetryDecision revoked = ErrorCodes.classifyFailure(401, "SESSION_REVOKED", "password_changed", false, false);
        assertEquals(3, revoked.kind);
        assertEquals("密码已修改，请重新登录", revoked.reason);
        assertEquals(2, ErrorCodes.classifyFailure(401, "TOKEN_INVALID", "", false, false).kind);
        assertEquals(3, ErrorCodes.classifyFailure(401, "TOKEN_INVALID", "", true, false).kind);
        assertEquals(3, ErrorCodes.classifyFailure(403, "MERCHANT_SUSPENDED", "", false, false).kind);
        assertEquals(1, ErrorCodes.classifyFailure(403, "DISTRIBUTOR_ADMIN_REQUIRED", "", false, false).kind);
        assertEquals(1, ErrorCodes.classifyFailure(0, "", "", false, false).kind);
    }
}
