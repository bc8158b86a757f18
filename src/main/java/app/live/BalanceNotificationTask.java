/*
 * Stores a new balance in the service state, refreshes the status display, and can also post a
 * high-priority balance notification with no sound and give a short vibration. The notification
 * channel is created the first time it is found missing. Each post uses notification id 4203, so a
 * new one replaces the last. Tapping the notification opens the main activity.
 */
package app.live;

import androidx.core.app.NotificationCompat;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.MainActivity;

public final class BalanceNotificationTask implements Runnable {
    public final AssistantForegroundService service;
    public final int balance;
    public final boolean notify;
    public final String message;
    public final boolean vibrate;

    public BalanceNotificationTask(AssistantForegroundService assistantForegroundService, int balance, boolean notify, String message, boolean vibrate) {
        this.service = assistantForegroundService;
        this.balance = balance;
        this.notify = notify;
        this.message = message;
        this.vibrate = vibrate;
    }

    @Override
    public final void run() {
        AssistantForegroundService assistantForegroundService = this.service;
        ServiceState state = assistantForegroundService.state;
        // state may be null; in that case the balance is not stored, but the status refresh still
        // runs.
        if (state != null) {
            state.balance = this.balance;
        }
        assistantForegroundService.refreshStatus();
        // Posting needs both the notify flag and a service notification manager; the channel check
        // uses a manager fetched fresh from the system.
        if (this.notify && assistantForegroundService.notificationManager != null) {
            NotificationManager notificationManager = assistantForegroundService.getSystemService(NotificationManager.class);
            if (notificationManager != null 
                    && notificationManager.getNotificationChannel("assistant-balance") == null) {
                // The channel turns off sound and vibration, so the only buzz comes from the
                // optional vibrate step below.
                NotificationChannel channel = new NotificationChannel("assistant-balance", assistantForegroundService.getString(2131887640), 4);
                channel.setDescription(assistantForegroundService.getString(2131887639));
                channel.setSound(null, null);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationManager notificationManager2 = assistantForegroundService.notificationManager;
            PendingIntent activity = PendingIntent.getActivity(assistantForegroundService, 104, new Intent(assistantForegroundService, MainActivity.class).addFlags(603979776), 201326592);
            // A null or blank message falls back to a default string resource; otherwise the
            // trimmed message is shown.
            String string = this.message != null && !this.message.trim().isEmpty() 
                    ? this.message.trim() 
                    : assistantForegroundService.getString(2131887881);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(assistantForegroundService, "assistant-balance");
            builder.setSmallIcon(android.R.drawable.stat_notify_error);
            builder.setContentTitle(assistantForegroundService.getString(2131887641));
            builder.setContentText(string);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(string);
            builder.setStyle(style);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory("status");
            builder.setSound(null);
            // Only alerting once means reposting id 4203 updates the notification without alerting
            // again.
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(false);
            builder.setOngoing(false);
            builder.setContentIntent(activity);
            notificationManager2.notify(4203, builder.build());
        }
        // Vibration does not depend on notify; a SecurityException, such as one from a missing
        // vibrate permission, is ignored.
        if (this.vibrate) {
            try {
                Vibrator vibrator = assistantForegroundService.getSystemService(Vibrator.class);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // A single 200 ms pulse.
                    vibrator.vibrate(VibrationEffect.createOneShot(200L, -1));
                }
            } catch (SecurityException e) {
            }
        }
    }
}
