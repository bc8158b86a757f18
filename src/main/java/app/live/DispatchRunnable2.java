/*
 * Packs one of several deferred jobs into a Runnable whose generic fields are cast according to
 * kind when it runs. Kinds 0 and 1 run a task for a SingleTaskExecutor and then clear its pending
 * slot only if its generation is unchanged. Kind 2 resolves a ChannelStore for a LoginActivity and
 * hands it to the UI thread. The default kind calls relayImage for a WeChatChannelsConnectActivity
 * and posts a kind 3 instance to the activity's main handler, which applies the result only while
 * the image is unchanged. Callers must pair each kind with the matching field types, or run fails
 * with ClassCastException.
 */
package app.live;

import auth.ErrorCodes;
import app.util.ChannelStore;

import android.os.Handler;
import android.widget.TextView;

import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.WeChatChannelsConnectActivity;


import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.Arrays;

public final class DispatchRunnable2 implements Runnable {

    public final int kind;
    /**
     * target, payload, extra and sequence change meaning per kind; for kind 3 they are the
     * activity, an image byte snapshot, a MessageText and that snapshot's generation.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final long sequence;

    public DispatchRunnable2(AppCompatActivity owner,
                             Serializable snapshot,
                             String text,
                             long requestedAt,
                             int kind) {
        this.kind = kind;
        this.target = owner;
        this.payload = snapshot;
        this.extra = text;
        this.sequence = requestedAt;
    }

    /**
     * Unlike the first constructor, this one takes the long third; the default branch uses it to
     * build its kind 3 follow-up.
     */
    public DispatchRunnable2(Object owner, Object payload,
                             long sequence, Object extra,
                             int kind) {
        this.kind = kind;
        this.target = owner;
        this.payload = payload;
        this.sequence = sequence;
        this.extra = extra;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                SingleTaskExecutor executor = (SingleTaskExecutor) target;
                Runnable task = (Runnable) payload;
                long expectedGeneration = sequence;
                Runnable onComplete = (Runnable) extra;
                // The try/finally clears the slot and runs onComplete even when the task throws;
                // the task's exception still propagates afterwards.
                try {
                    task.run();
                } finally {
                    // Locking the executor makes the compare-and-clear atomic against other code
                    // that synchronizes on the same executor.
                    synchronized (executor) {
                        // If the executor's generation differs from the one captured for this
                        // task, pending is left as it is.
                        if (executor.generation == expectedGeneration) {
                            executor.pending = null;
                        }
                    }
                    // onComplete runs outside the lock, after pending has been settled.
                    if (onComplete != null) onComplete.run();
                }
                return;
            }
            case 1: {
                SingleTaskExecutor executor = (SingleTaskExecutor) target;
                Runnable task = (Runnable) payload;
                long expectedGeneration = sequence;
                Runnable onComplete = (Runnable) extra;
                try {
                    task.run();
                } finally {
                    synchronized (executor) {
                        if (executor.generation == expectedGeneration) {
                            executor.pending = null;
                        }
                    }
                    if (onComplete != null) onComplete.run();
                }
                return;
            }
            case 2: {
                LoginActivity activity = (LoginActivity) target;
                String channelToken = (String) payload;
                String accessToken = (String) extra;
                long gate = sequence;
                // The flag passed to resumeOrWait is true only for an empty access token; the
                // result is then handed to the UI thread through runOnUiThread.
                ChannelStore validated = ErrorCodes.resumeOrWait(
                        activity, activity.credentialStore, channelToken, accessToken,
                        accessToken.isEmpty(), gate);
                activity.runOnUiThread(
                        new PlaybackTask3(activity, validated, accessToken, 29));
                return;
            }
            case 3: {
                WeChatChannelsConnectActivity activity =
                        (WeChatChannelsConnectActivity) target;
                byte[] payloadSnapshot = (byte[]) payload;
                long payloadGeneration = sequence;
                MessageText generatedPayload = (MessageText) extra;
                // 只接受仍与当前图片一致的结果
                if (!activity.destroyed
                        && Arrays.equals(payloadSnapshot, activity.imageBytes)) {
                    ImageCache cache = activity.imageCache;
                    // Arrays.equals treats two nulls as equal, so a null snapshot matching null
                    // imageBytes stores null; otherwise a clone keeps the cache from sharing the
                    // snapshot array.
                    cache.bytes = payloadSnapshot == null ? null : payloadSnapshot.clone();
                    cache.generation = payloadGeneration;
                    activity.placeholderText = generatedPayload.text;
                    // placeholderText is updated even when dialogTitle is null; only the view
                    // update is skipped.
                    TextView title = activity.dialogTitle;
                    if (title != null) {
                        title.setText(activity.placeholderText);
                    }
                }
                return;
            }
            default: {
                WeChatChannelsConnectActivity activity =
                        (WeChatChannelsConnectActivity) target;
                byte[] snapshot = (byte[]) payload;
                String requestText = (String) extra;
                long payloadGeneration = sequence;
                Handler delivery = activity.mainHandler;
                try {
                    // relayImage blocks on the thread running this branch, and every outcome is
                    // delivered through mainHandler.
                    MessageText generatedPayload =
                            activity.syncController.relayImage(
                                    activity.backendUrl,
                                    activity.merchantId,
                                    snapshot,
                                    requestText);
                    // The snapshot and its generation travel with the result so the kind 3 step
                    // can reject it if the image has changed meanwhile.
                    delivery.post(new DispatchRunnable2(
                            activity, snapshot, payloadGeneration,
                            generatedPayload, 3));
                } catch (ValidationException | RuntimeException discarded) {
                    delivery.post(new ActionRunnable4(activity, 19, snapshot));
                } finally {
                    // Posted after the success or failure runnable on the same handler, so it runs
                    // after them.
                    delivery.post(new WeChatConnectTask(activity, 0));
                }
                return;
            }
        }
    }
}
