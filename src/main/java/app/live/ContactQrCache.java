/*
 * Shows a bottom-sheet dialog with a distributor's contact key and QR image, and keeps one lazily
 * built disk-backed QR cache plus the current contact token and entry. The QR is read from the
 * cache at once when the cached slot matches the session key and token, and is otherwise loaded by
 * a task on the single-thread executor. The synchronized static methods and the block in
 * setCurrent share the class lock over these static fields.
 */
package app.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.ItemFactory;

import com.obtaza.ailive.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Holds the current contact entry and a cache of contact QR images. */
public abstract class ContactQrCache {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

    public static GoLiveStartController qrCache;

    public static String currentToken;
    public static DistributorInfo currentInfo;

    /** Shows the contact dialog; the QR image is loaded in the background when it is not cached. */
    public static CancelableDialog showContactDialog(Activity host, String contactSessionKey,
                                                     DistributorInfo info, CharSequence pricingText) {
        // Returns null without showing anything when there is no host or entry, or the host is
        // finishing or destroyed.
        if (host == null || info == null || host.isFinishing() || host.isDestroyed()) return null;
        View root = LayoutInflater.from(host).inflate(R.layout.ac, null, false);

        // Views tied to the token or to the key are shown only when that value is non-null, and
        // the key text falls back to "" when it is absent.
        boolean hasToken = info.token != null;
        boolean hasKey = info.key != null;
        root.findViewById(R.id.ce).setVisibility(hasToken ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.cb).setVisibility(hasToken ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.n7).setVisibility(hasKey ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.ca).setVisibility(hasKey ? View.VISIBLE : View.GONE);

        ((TextView) root.findViewById(R.id.coin)).setText(hasKey ? info.key : "");
        if (pricingText != null) {
            ((TextView) root.findViewById(R.id.y3)).setText(pricingText);
        }

        root.findViewById(R.id.ca).setOnClickListener(new ActionClickListener4(host, 2, info.key));

        CancelableDialog dialog = ViewUtils.createBottomSheet(host, root);

        String qrToken = info.token;
        // With no token, no cache is opened and no background load is queued.
        GoLiveStartController cache = qrToken == null ? null : getCache(host);
        Bitmap shown = null;
        if (cache != null) {
            byte[] bytes;
            synchronized (cache) {
                String resolvedKey = GoLiveStartController.combineTrimmed(contactSessionKey, qrToken);
                // A hit needs the combined session key and token to equal the cached slot; a null
                // combined key counts as a miss.
                bytes = resolvedKey != null && resolvedKey.equals(cache.slot)
                        ? (byte[]) cache.payload : null;
            }
            if (bytes != null) {
                shown = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        if (shown != null) {
            ((ImageView) root.findViewById(R.id.qr)).setImageBitmap(shown);
        }

        dialog.show();
        // The background load is queued only after the dialog is shown, and only on a cache miss
        // or when decoding the cached bytes gave no bitmap.
        if (cache != null && shown == null) {
            executor.execute(new BitmapLoadTask(
                    cache, contactSessionKey, qrToken, host, dialog, root));
        }
        return dialog;
    }

    public static synchronized GoLiveStartController getCache(Context context) {
        // Built once, using the application context when there is one, in a contact-qr folder
        // under the cache directory.
        if (qrCache == null) {
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            qrCache = new GoLiveStartController(
                    new File(app.getCacheDir(), "contact-qr"), new ItemFactory(6), new ItemFactory(7));
        }
        return qrCache;
    }

    public static void loadAsync(Activity activity, String contactToken, EventListener callback) {
        if (activity == null || contactToken == null || contactToken.isEmpty()) return;
        executor.execute(new PlaybackTask3(11, activity, callback, contactToken));
    }

    public static synchronized DistributorInfo findEntry(String contactToken) {
        // Only the token stored by the last setCurrent call yields an entry; any other token, or
        // null, returns null.
        if (contactToken != null && contactToken.equals(currentToken)) return currentInfo;
        return null;
    }

    public static void setCurrent(Context context, String contactToken, DistributorInfo info) {
        synchronized (ContactQrCache.class) {
            currentToken = contactToken;
            currentInfo = info;
        }
        // The current entry is updated even with a null context; only the queued cache work is
        // skipped.
        if (context != null) {
            GoLiveStartController cache = getCache(context);
            String token = info == null ? null : info.token;
            executor.execute(new PlaybackTask3(13, cache, contactToken, token));
        }
    }
}
