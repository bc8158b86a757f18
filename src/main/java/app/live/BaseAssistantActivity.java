/*
 * Base activity that sets up a backend client, base URL, repository, credential store and a
 * single-threaded executor in onCreate, and shuts the executor and client down in onDestroy.
 * Subclasses queue work with runInBackground, which runs tasks one at a time on that executor and
 * silently drops them once the executor is shut down. createIntent passes the same backend URL on
 * to the next activity.
 */
package app.live;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import com.obtaza.ailive.R;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseAssistantActivity extends AppCompatActivity {
    public OkHttpClient backend;
    public String backendUrl = "";
    public ExecutorService executor;
    public DistributorApi repository; public CommercialCredentialStore store;
    public boolean busy;
    public boolean sessionExpiredShown;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The URL comes from the launching intent's extra, resolved by LiveHelpers, and
        // createIntent forwards it so that a chain of screens keeps one backend.
        backendUrl = LiveHelpers.resolveBackendBaseUrl(this,
                getIntent().getStringExtra("com.obtaza.ailive.extra.BACKEND_URL"));
        backend = HttpClientFactory.defaultClient;
        executor = Executors.newSingleThreadExecutor();
        repository = new DistributorApi(backend);
        store = new CommercialCredentialStore(this);
    }

    @Override public void onDestroy() {
        // shutdownNow interrupts a running task and discards queued ones, so work queued through
        // runInBackground may never complete after destroy.
        if (executor != null) executor.shutdownNow();
        ActivityHelper.shutdownClient(backend); super.onDestroy();
    }

    public final Intent createIntent(Class target) {
        return new Intent(this, target).putExtra("com.obtaza.ailive.extra.BACKEND_URL", backendUrl);
    }

    public final void copyAndToast(String r, String s) {
        ClipboardManager c = (ClipboardManager) getSystemService("clipboard");
        if (c != null) c.setPrimaryClip(ClipData.newPlainText(getString(R.string.live_share_restore_link_label), r));
        showToast(s);
    }

    public final void runInBackground(RequestExecutor worker, ResultCallback onSuccess, ErrorCallback onError, boolean loading) {
        if (executor == null || executor.isShutdown()) return;
        executor.execute(new ActionRunnable2(this, worker, onSuccess, loading, onError));
    }

    public final void showToast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
