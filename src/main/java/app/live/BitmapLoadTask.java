/*
 * Fetches QR image bytes through the controller and decodes them into a Bitmap. It then hands the
 * result to the UI thread for display.
 */
package app.live;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

public final class BitmapLoadTask implements Runnable {
    public final GoLiveStartController loader;
    public final String url;
    public final String token;
    public final Activity activity;
    public final CancelableDialog holder;
    public final View view;

    public BitmapLoadTask(
            GoLiveStartController loader,
            String url,
            String token,
            Activity activity,
            CancelableDialog holder,
            View view) {
        this.loader = loader;
        this.url = url;
        this.token = token;
        this.activity = activity;
        this.holder = holder;
        this.view = view;
    }

    @Override
    public final void run() {
        // Runs on whatever thread executes this task, so the fetch does not block the UI unless
        // that thread is the UI thread.
        byte[] bytes = loader.loadQrImage(url, token);
        // Bitmap stays null when no bytes came back or when BitmapFactory cannot decode them.
        // PlaybackTask3 receives that null instead of an exception.
        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // 主线程显示回调
        PlaybackTask3 task = new PlaybackTask3(bitmap, holder, view, 14);
        activity.runOnUiThread(task);
    }
}
