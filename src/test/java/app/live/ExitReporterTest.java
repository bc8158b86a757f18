package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obtaza.ailive.AiLiveApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;

/**
 * A crash is saved by the app's handler, queued once as an exit report, held back while signed out, and
 * uploaded by the app's next start.
 */
public class ExitReporterTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    ExitReporter reporter;

    @After
    public void stopFlush() {
        if (reporter != null && reporter.flushTask != null) reporter.flushTask.cancel(false);
    }

    JSONArray queue() {
        return ViewUtils.readIncidentJson(app, "queue").optJSONArray("items");
    }

    /** The exit reports the stand-in holds. */
    JSONArray held() {
        try {
            return call("GET", "test-only/exit-reports", null, null).getJSONArray("reports");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void crashIsHandedOnQueuedOnceAndHeldWhileSignedOut() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExitUncaughtHandler);
        reporter = new ExitReporter((AiLiveApplication) app);
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        IllegalStateException crash = new IllegalStateException("boom", new IOException("disk"));
        new ExitUncaughtHandler(reporter, (thread, e) -> handedOn.set(e)).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get());

        reporter.collectExitReports();
        reporter.collectExitReports();
        assertEquals(1, queue().length());
        JSONObject report = queue().getJSONObject(0).getJSONObject("report");
        assertEquals("uncaught_exception", report.getString("reason"));
        String stack = report.getJSONObject("crash").getString("stack");
        assertTrue(stack.startsWith("java.lang.IllegalStateException"));
        assertTrue(stack.contains("Caused by: java.io.IOException"));
        assertEquals("3.23.0", report.getString("appVersionName"));
        assertFalse(ViewUtils.readIncidentJson(app, "crash").has("at"));

        assertFalse(reporter.uploadPending());
        assertEquals(60, reporter.flushTask.getDelay(TimeUnit.SECONDS), 1);
        assertEquals(1, queue().length());
    }

    @Test
    public void aCrashOnAWorkerThreadWhileSignedInIsUploadedByTheNextStart() throws Exception {
        register("13800020002", "secret1");
        signIn("13800020002", "secret1");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker boom");
        });
        worker.start();
        worker.join();
        // The next start of the app, as a new process runs it: no reporter is installed yet.
        ExitReporter.instance = null;
        app.onCreate();
        await(() -> held().length() > 0);
        JSONArray reports = held();
        assertEquals(1, reports.length());
        assertEquals("uncaught_exception", reports.getJSONObject(0).getString("reason"));
        assertTrue(reports.getJSONObject(0).getJSONObject("crash").getString("stack").startsWith("java.lang.IllegalStateException"));
    }

    @Test
    public void failedUploadsBackOffExponentially() throws Exception {
        register("13800020001", "secret1");
        signIn("13800020001", "secret1");
        backend.stop(); // the upload finds no backend
        reporter = new ExitReporter((AiLiveApplication) app);
        reporter.recordCrash(new IllegalStateException("boom"));
        reporter.collectExitReports();
        reporter.retryUpload();
        reporter.retryUpload();
        assertEquals(2, reporter.failureCount);
        assertEquals(10, reporter.flushTask.getDelay(TimeUnit.SECONDS), 1);
        assertEquals(1, queue().length());
    }
}
