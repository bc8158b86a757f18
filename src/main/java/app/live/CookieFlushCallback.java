package app.live;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

// Flushes cookies, then runs the action unless the view is destroyed
public final class CookieFlushCallback implements ValueCallback {
    public final WebHost session;
    public final Runnable onFlushed;

    public CookieFlushCallback(WebHost session, Runnable onFlushed) {
        this.session = session;
        this.onFlushed = onFlushed;
    }
    @Override public void onReceiveValue(Object value) {
        CookieManager.getInstance().flush();
        // The flush runs even after destroy; only the follow-up action is skipped.
        if (!session.destroyed) onFlushed.run();
    }
}
